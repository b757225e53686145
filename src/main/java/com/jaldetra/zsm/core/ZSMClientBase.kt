package com.jaldetra.zsm.core

import android.content.Context
import com.jaldetra.zsm.utils.KeystoreHelper
import com.jaldetra.zsm.utils.toArray
import com.jaldetra.zsm.utils.toUUID
import org.json.JSONObject
import java.util.UUID

/**
 * Base class for ZSM clients
 */
open class ZSMClientBase @Throws(ZSMException::class) constructor(
    val context: Context,
    val config: ZSMConfig
) {
    /**
     * Whether the client is initialized and ready for transactions
     */
    var initialized: Boolean = false
        private set

    init {
        val initTraceId = ZSMLogger.generateTraceId()
        try {
            ZSMLogger.log("Loading ZSM native library", level = LogLevel.INFO, traceId = initTraceId)
            System.loadLibrary("zsm")
            // initialize is a native method, so it can only run after System.loadLibrary has
            // loaded "zsm"; calling it first fails with UnsatisfiedLinkError.
            initialize()
            ZSMLogger.log("Native library loaded successfully", level = LogLevel.INFO, traceId = initTraceId)

            // configure runs with this.config as its own argument, so the field copies are
            // self-assignments; its effect here is applying the log level and custom logger before
            // the client is marked initialized.
            configure(config)
            initialized = true

            // Register this client with the registry
            registerWithRegistry()

            ZSMLogger.log("ZSMClientBase initialized successfully", level = LogLevel.INFO, traceId = initTraceId)
        } catch (e: Exception) {
            ZSMLogger.log("ZSMClientBase failed during init: ${e.message}", level = LogLevel.ERROR, traceId = initTraceId)
            // Every Exception from loading, configuring or registering is rethrown wrapped in
            // ZSMException, so construction either completes or throws.
            throw ZSMException(e)
        }
    }

    /**
     * Compute the storage identifier for this client instance.
     * This is used to identify the secure storage and the enclave key of this client.
     */
    protected fun getStorageIdentifier(): UUID {
        // The identifier is derived from package name, environment (empty when null), host URL and
        // consumer ID concatenated with no separator, so changing any of these selects a different
        // storage and enclave key; distinct field values can concatenate to the same string.
        return (context.packageName + (config.applicationEnvironment ?: "") + config.hostUrl + config.consumerId).toUUID()
    }

    /**
     * Access whether or not the secure enclave has cryptographic key
     */
    val hasCryptographicKey: Boolean
        get() = SecureStorageFactory.hasCryptographicKey(context, getStorageIdentifier())

    /**
     * Configure ZSM client.
     */
    fun configure(config: ZSMConfig) {
        val configTraceId = ZSMLogger.generateTraceId()
        ZSMLogger.log("Configuring ZSMClientBase", level = LogLevel.INFO, traceId = configTraceId)

        // The previous consumer ID is captured before being overwritten so the change can be
        // logged as old -> new.
        val oldConsumerId = this.config.consumerId
        this.config.consumerId = config.consumerId
        this.config.hostUrl = config.hostUrl
        this.config.applicationId = config.applicationId
        this.config.applicationEnvironment = config.applicationEnvironment
        this.config.identityId = config.identityId
        this.config.apiKey = config.apiKey
        this.config.logLevel = config.logLevel

        ZSMLogger.log("Updated consumer_id: '$oldConsumerId' -> '${this.config.consumerId}'", level = LogLevel.DEBUG, traceId = configTraceId)
        ZSMLogger.log("Updated identity_id: '${this.config.identityId}'", level = LogLevel.DEBUG, traceId = configTraceId)

        ZSMLogger.setLogLevel(config.logLevel)
        ZSMLogger.log("Log level set to ${config.logLevel}", level = LogLevel.DEBUG, traceId = configTraceId)

        val loggingFunc = config.logging
        if (loggingFunc != null) {
            // Only a two-argument function is accepted as a custom logger
            if (loggingFunc is Function2<*, *, *>) {
                @Suppress("UNCHECKED_CAST")
                ZSMLogger.setLogFunction(loggingFunc as (Any?, Any?) -> Unit)
                ZSMLogger.log("Custom logging function configured", level = LogLevel.DEBUG, traceId = configTraceId)
            }
        }

        ZSMLogger.log("Configuration updated: ${this.config}", level = LogLevel.DEBUG, traceId = configTraceId)
    }

    /**
     * Unbind the current user by clearing its stored credentials
     * @param completion Callback with the unbind result
     */
    open fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        val unbindTraceId = ZSMLogger.generateTraceId()
        ZSMLogger.log("Unbinding user ${config.consumerId}", level = LogLevel.INFO, traceId = unbindTraceId)
        try {
            ZSMLogger.log("Accessing secure storage to unbind user", level = LogLevel.DEBUG, traceId = unbindTraceId)
            // Completion is reported from inside the storage callback, so it runs once the storage
            // lookup finishes, not before unbind returns.
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    ZSMLogger.log("Failed to access secure storage: ${error.message}", level = LogLevel.ERROR, traceId = unbindTraceId)
                    completion(null, null, error)
                } else {
                    ZSMLogger.log("Clearing credentials for user", level = LogLevel.DEBUG, traceId = unbindTraceId)
                    storage.clearCredentials()

                    ZSMLogger.log("User successfully unbound", level = LogLevel.INFO, traceId = unbindTraceId)
                    completion(JSONObject("{\"status\":\"unbound\"}"), emptyMap(), null)
                }
            }
        } catch (err: Error) {
            ZSMLogger.log("Error during unbind: ${err.message}", level = LogLevel.ERROR, traceId = unbindTraceId)
            completion(null, null, ZSMError(err))
        }
    }

    /**
     * Unbind a different consumer; the configured consumer ID is changed to [user]
     * @param user The consumer ID of the user to unbind
     * @param completion Callback with the unbind result
     */
    open fun unbind(user: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        val unbindUserTraceId = ZSMLogger.generateTraceId()
        ZSMLogger.log("Changing consumer ID to $user for unbinding", level = LogLevel.INFO, traceId = unbindUserTraceId)
        // Change consumer ID for unbinding
        config.consumerId = user
        ZSMLogger.log("Reconfiguring client with new consumer ID", level = LogLevel.DEBUG, traceId = unbindUserTraceId)
        configure(config)
        ZSMLogger.log("Delegating to main unbind method", level = LogLevel.DEBUG, traceId = unbindUserTraceId)
        unbind(completion)
    }

    /**
     * Invokes a ping method on the underlying native library
     *
     * @return the string response from the native library
     */
    external fun invokeNativePing(): String

    /**
     * Factory reset enclave storage. `Warning`: will cause loss of identity information.
     * Asynchronous methods don't block the thread.
     *
     * @param completion called once the storage has been reset.
     */
    open fun factoryReset(completion: (success: Boolean?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        val resetTraceId = ZSMLogger.generateTraceId()
        ZSMLogger.log("Performing factory reset for user ${config.consumerId}", level = LogLevel.INFO, traceId = resetTraceId)
        try {
            ZSMLogger.log("Accessing secure storage factory for reset", level = LogLevel.DEBUG, traceId = resetTraceId)
            // The callback reports false with the error when the reset fails; otherwise the
            // reported success flag may still be false with no error.
            SecureStorageFactory.factoryReset(this, getStorageIdentifier()) { success, error ->
                if (error != null) {
                    ZSMLogger.log("Factory reset failed: ${error.message}", level = LogLevel.ERROR, traceId = resetTraceId)
                    completion(false, emptyMap(), error)
                } else {
                    if (success) {
                        ZSMLogger.log("Factory reset completed successfully", level = LogLevel.INFO, traceId = resetTraceId)
                    } else {
                        ZSMLogger.log("Factory reset completed but returned false", level = LogLevel.WARN, traceId = resetTraceId)
                    }
                    completion(success, emptyMap(), null)
                }
            }
        } catch (err: Error) {
            ZSMLogger.log("Error during factory reset: ${err.message}", level = LogLevel.ERROR, traceId = resetTraceId)
            completion(false, emptyMap(), ZSMError(err))
        }
    }

    private external fun initialize()

    /**
     * Common function that builds the hostInfo based on the current configuration and transaction level options.
     * @param metadata Transaction level metadata to be merged with configuration metadata
     * @param headers Transaction level headers to be merged with configuration headers
     * @param traceId Current transaction trace Id
     * @param logLevel Transaction level log level
     * @return The built hostInfo
     */
    protected fun buildHostInfo(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        traceId: String,
        logLevel: Int
    ): HostInfo {
        ZSMLogger.log("Building host info for operation", level = errorLogLevel, traceId = traceId)
        ZSMLogger.log("Host config: URL=${config.hostUrl}, authHost=${config.authenticationHost ?: "none"}, timeout=${config.requestTimeoutMS}ms, retries=${config.retryCount}", level = LogLevel.TRACE, traceId = traceId)

        // Build headers array from configuration headers and request headers
        val headersArray = if (config.headers != null) {
            config.headers!!.toArray() + (headers?.toArray() ?: emptyArray())
        } else {
            headers?.toArray() ?: emptyArray()
        }

        if (headersArray.isNotEmpty()) {
            // Log redacted headers
            val safeHeaders = headersArray.map {
                // Entries are split only on the first colon, so values containing colons stay
                // intact; entries without a colon are logged as they are.
                val parts = it.split(":", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].lowercase()
                    // Any header whose lowercased name contains "key", "token" or "auth" has its
                    // value masked, e.g. "Authorization:Bearer x" logs as
                    // "Authorization=<REDACTED>".
                    if (key.contains("key") || key.contains("token") || key.contains("auth")) {
                        "${parts[0]}=<REDACTED>"
                    } else {
                        "${parts[0]}=${parts[1]}"
                    }
                } else {
                    it
                }
            }.joinToString(", ")
            ZSMLogger.log("Headers: $safeHeaders", level = LogLevel.TRACE, traceId = traceId)
        }

        // Build metadata array from configuration metadata and request metadata
        val metadataArray = if (config.metadata != null) {
            config.metadata!!.toArray() + (metadata?.toArray() ?: emptyArray())
        } else {
            metadata?.toArray() ?: emptyArray()
        }

        if (metadataArray.isNotEmpty()) {
            val metadataLog = metadataArray.map {
                val parts = it.split(":", limit = 2)
                if (parts.size == 2) {
                    "${parts[0]}=${parts[1]}"
                } else {
                    it
                }
            }.joinToString(", ")
            ZSMLogger.log("Metadata: $metadataLog", level = LogLevel.TRACE, traceId = traceId)
        }

        // Build HostInfo
        return HostInfo(
            hostUrl = config.hostUrl,
            authenticationHost = config.authenticationHost,
            origin = null,
            headers = headersArray,
            metadata = metadataArray,
            requestTimeoutMS = config.requestTimeoutMS,
            retryCount = config.retryCount,
            traceId = traceId,
            logLevel = logLevel
        )
    }

    /**
     * Request the enclave to sign the given message
     * @param data Data to sign
     * @return Signature bytes
     */
    fun signMessageEnclave(data: ByteArray): ByteArray? {
        // Failures are reported as a null return rather than thrown, so callers cannot tell a
        // signing failure from an exception by the result alone.
        val signTraceId = ZSMLogger.generateTraceId()
        ZSMLogger.log("Signing message with enclave key", level = LogLevel.DEBUG, traceId = signTraceId)
        return try {
            // The key alias derives from the storage identifier, so signing fails if consumer ID,
            // host or environment changed since the key was created.
            val keyAlias = EncryptedStorage.enclaveSigningKeyAlias(getStorageIdentifier())
            ZSMLogger.log("Using key alias: $keyAlias", level = LogLevel.TRACE, traceId = signTraceId)

            val result = KeystoreHelper.signMessage(
                alias = keyAlias,
                data = data
            )

            if (result != null) {
                ZSMLogger.log("Message signed successfully", level = LogLevel.TRACE, traceId = signTraceId)
            } else {
                ZSMLogger.log("Failed to sign message - null result", level = LogLevel.ERROR, traceId = signTraceId)
            }
            result
        } catch (e: Exception) {
            ZSMLogger.log("Error signing message: ${e.message}", level = LogLevel.ERROR, traceId = signTraceId)
            null
        }
    }

    /**
     * Register this client instance with the global registry
     */
    private fun registerWithRegistry() {
        try {
            // Get the installation ID to register with
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error == null) {
                    // The installation ID comes from EncryptedStorage when the storage is of that
                    // type, otherwise from the stored credentials.
                    val installationId = (storage as? EncryptedStorage)?.installationId?.toString()
                        ?: storage.credentials.installationId

                    ZSMLogger.log("Registering ZSMClient with installationId: $installationId", level = LogLevel.DEBUG)
                    ZSMInstanceRegistry.registerClient(this, installationId)
                } else {
                    ZSMLogger.log("Failed to register client: ${error.message}", level = LogLevel.ERROR)
                }
            }
        } catch (e: Exception) {
            ZSMLogger.log("Exception during client registration: ${e.message}", level = LogLevel.ERROR)
        }
    }

    /**
     * Unregister this client instance from the global registry
     */
    private fun unregisterFromRegistry() {
        try {
            // Get the installation ID to unregister with
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error == null) {
                    val installationId = (storage as? EncryptedStorage)?.installationId?.toString()
                        ?: storage.credentials.installationId

                    ZSMLogger.log("Unregistering ZSMClient with installationId: $installationId", level = LogLevel.DEBUG)
                    ZSMInstanceRegistry.unregisterClient(installationId)
                }
            }
        } catch (e: Exception) {
            ZSMLogger.log("Exception during client unregistration: ${e.message}", level = LogLevel.ERROR)
        }
    }

    companion object {
        @JvmField
        val errorLogLevel: LogLevel = LogLevel.DEBUG

        @JvmField
        val traceLogLevel = LogLevel.TRACE.value
    }
}
