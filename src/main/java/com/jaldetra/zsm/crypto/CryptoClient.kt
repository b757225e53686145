package com.jaldetra.zsm.crypto

import android.content.Context
import com.jaldetra.zsm.core.BoolResult
import com.jaldetra.zsm.core.CredentialsInfo
import com.jaldetra.zsm.core.EncryptedStorage
import com.jaldetra.zsm.core.HostInfo
import com.jaldetra.zsm.core.KeysetResult
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.SecureStorageFactory
import com.jaldetra.zsm.core.SignResult
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.log
import com.jaldetra.zsm.utils.MainExecutor
import com.jaldetra.zsm.utils.toMap
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * A class for managing cryptographic keys and signatures using the SDK.
 * This client handles key generation, refresh, import, deletion, and digital signature operations.
 *
 * @param context The Android application context
 * @param config The ZSM configuration instance
 */
class CryptoClient(context: Context, config: ZSMConfig) : ZSMClientBase(context, config) {
    companion object {
        /**
         * JvmField exposes versionString as a plain static field to Java callers instead of going
         * through a getter.
         */
        @JvmField
        val versionString: String = "${CryptoClient::class.simpleName} 2.4.4"
    }
    /**
     * Generates a new cryptographic key using the SDK.
     *
     * @param completion Callback to be executed after key generation
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun generateKey(completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        // Passing null headers and metadata gives host info built from the trace id and log level
        // alone.
        this.generateKey(null, null, completion)
    }

    /**
     * Generates a new key with custom headers and metadata.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key generation
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun generateKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            // Storage is obtained asynchronously; every outcome, including a storage of the wrong
            // type, is reported through the same completion with success false.
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(false, null, error)
                } else if (storage is EncryptedStorage) {
                    this._generateKey(storage, headers, metadata, completion)
                } else {
                    completion(false, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            // This catch covers only code that runs synchronously; a failure inside the storage
            // callback that happens later is not routed here.
            completion(false, null, ZSMError(err))
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion A `SuccessCompletionHandler` for the success, metadata, error call back.
     */
    fun generateKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: SuccessCompletionHandler
    ) {
        generateKey(headers, metadata) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` with no metadata for the
     * call back instead of a trailing closure.
     *
     * @param completion A `SuccessCompletionHandler` for the success, metadata (with no metadata),
     * error call back.
     */
    fun generateKey(
        completion: SuccessCompletionHandler
    ) {
        generateKey { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * Internal method for key generation that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key generation
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    private fun _generateKey(
        storage: EncryptedStorage,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        // A fresh trace id per call is passed to the host info and attached to every error, so log
        // lines and failures can be matched to a single request.
        val tid = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()
        // The log level is sent to the native layer together with the trace id, which decides how
        // much trace text comes back in res.trace.
        val host = buildHostInfo(headers, metadata, tid, config.logLevel.value)
        log("Start generateKey TID: $tid, host: ${host.hostUrl} description: ${storage.credentials.description} installationId: ${storage.installationId} consumerId: ${storage.credentials.consumerId}", level = LogLevel.DEBUG)

        // The native call blocks, so it runs on its own new thread; every result is posted back
        // through MainExecutor so completion and storage writes happen on the main thread.
        Thread {
            log("Calling into JNI generateKeys with hostUrl ${host.hostUrl}", level = LogLevel.DEBUG)

            val res = generateKeys(host, storage.credentials, config.mpcAlgorithm.value)

            // All result handling, including writing the keyset to storage, runs on the main
            // executor, not on the worker thread.
            MainExecutor.get(context).execute {
                // Trace output is logged only when present and non-empty, before the result is
                // checked, so it appears for both success and failure.
                if (res.trace?.isNotEmpty() == true) {
                    log("generateKey trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                }
                // Generation treats an empty error array like no error, while the other operations
                // fail on any non-null error, even an empty one.
                if (res.error?.isNotEmpty() == true) {
                    log("generateKey Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                    completion(false,
                        null,
                        ZSMError("generateKey failed: ${String(res.error!!, StandardCharsets.UTF_8)}", tid))
                } else if (res.keyset != null) {
                    log("End generateKey TID: $tid after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)
                    // The keyset is written before completion so that code in the callback already
                    // sees the new key in storage.
                    storage.keyset = res.keyset
                    completion(true, null, null)
                }
            }
        }.start()
    }

    /**
     * Refreshes an existing cryptographic key using the SDK.
     *
     * @param completion Callback to be executed after key refresh
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun refreshKey(
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        this.refreshKey(null, null, completion)
    }

    /**
     * Refreshes a key with custom headers and metadata.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key refresh
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun refreshKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(false, null, error)
                } else if (storage is EncryptedStorage) {
                    this._refreshKey(storage, headers, metadata, completion)
                } else {
                    completion(false, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            completion(false, null, ZSMError(err))
        }    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion A `SuccessCompletionHandler` for the success, metadata, error call back.
     */
    fun refreshKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: SuccessCompletionHandler
    ) {
        refreshKey(headers, metadata) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` with no metadata for the
     * call back instead of a trailing closure.
     *
     * @param completion A `SuccessCompletionHandler` for the success, metadata (with no metadata),
     * error call back.
     */
    fun refreshKey(
        completion: SuccessCompletionHandler
    ) {
        refreshKey { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * Internal method for key refresh that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key refresh
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    private fun _refreshKey(
        storage: EncryptedStorage,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        val traceId = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()

        val host = buildHostInfo(headers, metadata, traceId, config.logLevel.value)

        // The keyset is read once on the calling thread and handed to the worker, so a change to
        // storage while the request runs does not affect which keyset is refreshed.
        val keyData = storage.keyset
        // Refresh needs an existing keyset; without one it fails at once with the trace id and
        // starts no thread.
        if (keyData == null) {
            completion(false, null,
                ZSMError("refreshKey failed: no key present", traceId)
            )
            return
        }

        log("Start refreshKey TID: $traceId, installationId: ${storage.installationId} consumerId: ${storage.credentials.consumerId}", level = LogLevel.DEBUG)

        Thread {
            //JNI call
            val res = refreshKeys(host, storage.credentials, keyData, config.mpcAlgorithm.value)

            MainExecutor.get(context).execute {
                if (res.trace?.isNotEmpty() == true) {
                    log("refreshKey trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                }
                if (res.error != null) {
                    log("refreshKey Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                    completion(false, null, ZSMError("refreshKey failed: ${String(res.error!!, StandardCharsets.UTF_8)}", traceId))
                } else if (res.keyset != null) {
                    log("End refreshKey TID: $traceId after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)

                    // The refreshed keyset replaces the stored one; a later refresh or signature
                    // uses this value, not the keyset read before the thread started.
                    storage.keyset = res.keyset
                    completion(true, null, null)
                }
            }
        }.start()
    }

    /**
     * Imports a PEM-encoded cryptographic key.
     *
     * @param pem The PEM-encoded key data to import
     * @param completion Callback to be executed after key import
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun importKey(
        pem: ByteArray,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        this.importKey(pem, null, null, completion)
    }

    /**
     * Imports a PEM-encoded cryptographic key with custom headers and metadata.
     *
     * @param pem The PEM-encoded key data to import
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key import
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun importKey(
        pem: ByteArray,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(false, null, error)
                } else if (storage is EncryptedStorage) {
                    this._importKey(storage, pem, headers, metadata, completion)
                } else {
                    completion(false, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            completion(false, null, ZSMError(err))
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param pem The PEM-encoded key data to import
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion A `SuccessCompletionHandler` for the success, metadata, error call back.
     */
    fun importKey(
        pem: ByteArray,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: SuccessCompletionHandler
    ) {
        importKey(pem, headers, metadata) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` with no metadata for the
     * call back instead of a trailing closure.
     *
     * @param pem The PEM-encoded key data to import
     * @param completion A `SuccessCompletionHandler` for the success, metadata (with no metadata),
     * error call back.
     */
    fun importKey(
        pem: ByteArray,
        completion: SuccessCompletionHandler
    ) {
        importKey(pem) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * Internal method for key import that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param pem The PEM-encoded key data to import
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key import
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    private fun _importKey(
        storage: EncryptedStorage,
        pem: ByteArray,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            val traceId = UUID.randomUUID().toString()
            val start = System.currentTimeMillis()
            val host = buildHostInfo(headers, metadata, traceId, config.logLevel.value)

            // An empty PEM is rejected before the background thread starts. The host info and
            // trace id are built first, so the error still carries a trace id.
            if (pem.isEmpty()) {
                completion(false, null,
                    ZSMError("_importKey failed: no pem present", traceId)
                )
                return
            }

            log("Start importKey TID: $traceId, installationId: ${storage.installationId} consumerId: ${storage.credentials.consumerId}", level = LogLevel.DEBUG)

            Thread {
                val res = importKeys(host, storage.credentials, pem, config.mpcAlgorithm.value)

                MainExecutor.get(context).execute {
                    if (res.trace?.isNotEmpty() == true) {
                        log("importKey trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                    }
                    if (res.error != null) {
                        log("importKey Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                        completion(false,
                            null,
                            ZSMError("importKey failed: ${String(res.error!!, StandardCharsets.UTF_8)}", traceId))
                    } else if (res.keyset != null) {
                        log("End importKey TID: $traceId after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)

                        // The imported key replaces any keyset already in storage.
                        storage.keyset = res.keyset
                        completion(true, null, null)
                    }

                }
            }.start()
        } catch (err: Error) {
            completion(false, null, ZSMError(err))
        }
    }

    /**
     * Deletes the stored cryptographic key.
     *
     * @param completion Callback to be executed after key deletion
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun deleteKey(
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        this.deleteKey(null, null, completion)
    }

    /**
     * Deletes a key with custom headers and metadata.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key deletion
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    fun deleteKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(false, null, error)
                } else if (storage is EncryptedStorage) {
                    this._deleteKey(storage, headers, metadata, completion)
                } else {
                    completion(false, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            completion(false, null, ZSMError(err))
        }    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion A `SuccessCompletionHandler` for the success, metadata, error call back.
     */
    fun deleteKey(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: SuccessCompletionHandler
    ) {
        deleteKey(headers, metadata) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` with no metadata for the
     * call back instead of a trailing closure.
     *
     * @param completion A `SuccessCompletionHandler` for the success, metadata (with no metadata),
     * error call back.
     */
    fun deleteKey(
        completion: SuccessCompletionHandler
    ) {
        deleteKey { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * Internal method for key deletion that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param completion Callback to be executed after key deletion
     * @param success Boolean indicating whether the operation was successful
     * @param metadata Always null for this operation
     * @param error Error object containing details if an error occurred
     */
    private fun _deleteKey(
        storage: EncryptedStorage,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            val traceId = UUID.randomUUID().toString()
            val start = System.currentTimeMillis()
            val host = buildHostInfo(headers, metadata, traceId, config.logLevel.value)

            log("Start deleteKey TID: $traceId, installationId: ${storage.installationId} consumerId: ${storage.credentials.consumerId}", level = LogLevel.DEBUG)

            Thread {
                // Deletion sends only host and credentials. No keyset is passed, so it also runs
                // when storage holds no key.
                val res = deleteKeys(host, storage.credentials)

                MainExecutor.get(context).execute {
                    if (res.trace?.isNotEmpty() == true) {
                        log("deleteKey trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                    }
                    if (res.error != null) {
                        log("deleteKey Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                        completion(false,
                            null,
                            ZSMError("Delete key failed: ${String(res.error!!, StandardCharsets.UTF_8)}", traceId))
                    } else {
                        log("End deleteKey TID: $traceId after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)

                        // The keyset is cleared before completion so the callback sees storage
                        // with no key.
                        storage.keyset = null
                        completion(res.success, null, null)
                    }

                }
            }.start()
        } catch (err: Error) {
            completion(false,
                null,
                ZSMError(err))
        }
    }

    /**
     * Generates a digital signature for a message using the stored key.
     *
     * @param message The message to be signed
     * @param completion Callback to be executed after signature generation
     * @param signature The generated signature data
     * @param publicKey The corresponding public key
     * @param metadata Additional metadata about the signature
     * @param error Error object containing details if an error occurred
     */
    fun generateSignature(
        message: String,
        completion: (signature: ByteArray?, publicKey: ByteArray?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        // The short form always asks for refresh while signing.
        this.generateSignature(message, null, null, true, completion )
    }

    /**
     * Generates a digital signature with custom headers and metadata.
     *
     * @param message The message to be signed
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param refresh Whether to refresh the key when signing
     * @param completion Callback to be executed after signature generation
     * @param signature The generated signature data
     * @param publicKey The corresponding public key
     * @param metadata Additional metadata about the signature
     * @param error Error object containing details if an error occurred
     */
    fun generateSignature(
        message: String,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        refresh: Boolean,
        completion: (signature: ByteArray?, publicKey: ByteArray?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(null, null, null, error)
                } else if (storage is EncryptedStorage) {
                    this._generateSignature(storage, message, headers, metadata, refresh, completion)
                } else {
                    completion(null, null, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            completion(null, null, null, ZSMError(err))
        }    }

    /**
     * An alternative implementation using `SignCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param message The message to be signed
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param refresh Whether to refresh the key when signing
     * @param completion A `SignCompletionHandler` for the signature, public key, metadata, error call back.
     */
    fun generateSignature(
        message: String,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        refresh: Boolean,
        completion: SignCompletionHandler
    ) {
        generateSignature(message, headers, metadata, refresh) { signature, publicKey, metadata, error ->
            completion.onComplete(signature, publicKey, metadata, error)
        }
    }

    /**
     * An alternative implementation using `SignCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param message The message to be signed
     * @param completion A `SignCompletionHandler` for the signature, public key, metadata, error call back.
     */
    fun generateSignature(
        message: String,
        completion: SignCompletionHandler
    ) {
        generateSignature(message) { signature, publicKey, metadata, error ->
            completion.onComplete(signature, publicKey, metadata, error)
        }
    }

    /**
     * Internal method for signature generation that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param message The message to be signed
     * @param headers Optional custom headers for the request
     * @param metadata Optional metadata for the request
     * @param refresh Whether to refresh the key when signing
     * @param completion Callback to be executed after signature generation
     * @param signature The generated signature data
     * @param publicKey The corresponding public key
     * @param metadata Additional metadata about the signature
     * @param error Error object containing details if an error occurred
     */
    private fun _generateSignature(
        storage: EncryptedStorage,
        message: String,
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        refresh: Boolean,
        completion: (signature: ByteArray?, publicKey: ByteArray?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            val traceId = UUID.randomUUID().toString()
            val start = System.currentTimeMillis()
            val host = buildHostInfo(headers, metadata, traceId, config.logLevel.value)

            val keyData = storage.keyset
            // Signing needs a stored keyset and fails at once with the trace id when there is
            // none.
            if (keyData == null) {
                completion(null, null, null, ZSMError("generateSignature failed: no key present", traceId))
                return
            }

            log("Start generateSignature TID: $traceId, installationId: ${storage.installationId} consumerId: ${storage.credentials.consumerId}", level = LogLevel.DEBUG)

            Thread {
                // The message is sent as its UTF-8 bytes, so a verifier must encode the same
                // string the same way for the signature to match.
                val res = signMessage(host, storage.credentials, message.toByteArray(StandardCharsets.UTF_8), keyData, refresh, config.mpcAlgorithm.value)

                MainExecutor.get(context).execute {
                    if (res.trace?.isNotEmpty() == true) {
                        log("generateSignature trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                    }
                    if (res.error != null) {
                        log("generateSignature Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                        completion(null, null, null,
                            ZSMError("generateSignature failed: ${String(res.error!!, StandardCharsets.UTF_8)}", traceId) )
                    } else if (res.signature != null && res.keyset != null) {
                        // Signing returns a keyset that replaces the stored one. This happens
                        // before completion, so a later sign or refresh builds on the updated
                        // keyset.
                        storage.keyset = res.keyset
                        // Metadata arrives as UTF-8 bytes and is turned into a map by toMap; with
                        // no metadata the map passed to completion is null.
                        val metadataMap: Map<String, String>? = res.metadata?.let { md ->
                            String(md, StandardCharsets.UTF_8).toMap()
                        }

                        log("End generateSignature TID: $traceId after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)

                        completion(res.signature, res.publicKey, metadataMap, null)
                    }
                }
            }.start()
        } catch (err: Error) {
            completion(null, null, null, ZSMError(err))
        }
    }

    /**
     * Verifies a digital signature for a message using the given public key or the stored key.
     *
     * @param signature Byte array containing the signature to verify
     * @param message The message that was signed
     * @param publicKey Optional public key to use for verification
     * @param completion Callback to be executed after verification
     * @param success  Boolean indicating whether the signature was valid.
     *  IF success is false an error has occurred
     * @param metadata Additional metadata about the verification process. This is always nil
     * @param error Error object containing details if an error occurred
     */
    fun verifySignature(
        signature: ByteArray,
        message: String,
        publicKey: ByteArray?,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(false, null, error)
                } else if (storage is EncryptedStorage) {
                    this._verifySignature(storage, signature, message, publicKey, completion)
                } else {
                    completion(false, null, ZSMError("CryptoClient requires EncryptedStorage"))
                }
            }
        } catch (err: Error) {
            completion(false, null, ZSMError(err))
        }
    }

    /**
     * An alternative implementation using `SuccessCompletionHandler` for the call back instead of a
     * trailing closure.
     *
     * @param signature Byte array containing the signature to verify
     * @param message The message that was signed
     * @param publicKey Optional public key to use for verification
     * @param completion A `SuccessCompletionHandler` for the success, metadata, error call back.
     */
    fun verifySignature(
        signature: ByteArray,
        message: String,
        publicKey: ByteArray?,
        completion: SuccessCompletionHandler
    ) {
        verifySignature(signature, message, publicKey) { success, metadata, error ->
            completion.onComplete(success, metadata, error)
        }
    }

    /**
     * Internal method for signature verification that handles the actual SDK call.
     *
     * @param storage The encrypted storage that manages the keys and credentials
     * @param signature Byte array containing the signature to verify
     * @param message The message that was signed
     * @param publicKey Optional public key to use for verification
     * @param completion Callback to be executed after verification
     * @param success  Boolean indicating whether the signature was valid.
     *  IF success is false an error has occurred
     * @param metadata Additional metadata about the verification process. This is always nil
     * @param error Error object containing details if an error occurred
     */
    private fun _verifySignature(
        storage: EncryptedStorage,
        signature: ByteArray,
        message: String,
        publicKey: ByteArray?,
        completion: (success: Boolean, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            val traceId = UUID.randomUUID().toString()
            val start = System.currentTimeMillis()

            // A caller-supplied public key takes precedence over the stored keyset, so
            // verification works on a device with no key when a public key is given. With neither
            // present the call fails before any thread starts.
            val keyData = publicKey ?: storage.keyset
            if (keyData == null) {
                completion(false,
                    null,
                    ZSMError("verifySignature failed: no key present", traceId))
                return
            }

            log("Start verifySignature TID: $traceId, installationId: ${storage.installationId}", level = LogLevel.DEBUG)

            Thread {
                // The first keyset argument is publicKey when one was passed, else the stored
                // keyset, so with a caller key both arguments carry the same bytes. Verification
                // sends no host or credentials, so it makes no network request.
                val res = verifySignature(signature, message.toByteArray(StandardCharsets.UTF_8), keyData, publicKey, config.mpcAlgorithm.value)

                MainExecutor.get(context).execute {
                    if (res.trace?.isNotEmpty() == true) {
                        log("generateSignature trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG)
                    }
                    if (res.error != null) {
                        log("verifySignature Error:", String(res.error!!, StandardCharsets.UTF_8), level = LogLevel.ERROR)
                        // On error the callback still receives res.success rather than a forced
                        // false, so the caller gets whatever flag the native layer set alongside
                        // the error text.
                        completion(res.success,
                            null,
                            ZSMError("verifySignature failed: ${String(res.error!!, StandardCharsets.UTF_8)}", traceId))
                    } else {
                        log("End verifySignature TID: $traceId after ${System.currentTimeMillis() - start} ms.", level = LogLevel.DEBUG)

                        // A false success with a null error means the signature did not verify; an
                        // error is only reported when res.error is non-null.
                        completion(res.success, null, null)
                    }

                }
            }.start()
        } catch (err: Error) {
            completion(false,
                null,
                ZSMError(err))
        }
    }

    /**
     * These native functions do the key work; each returns a result object with optional trace and
     * error byte arrays, and the keyset results are stored by the callers above.
     */
    private external fun generateKeys(host: HostInfo, creds: CredentialsInfo, algorithm: Int): KeysetResult
    private external fun refreshKeys(host: HostInfo, creds: CredentialsInfo, keyset: ByteArray, algorithm: Int): KeysetResult
    private external fun importKeys(host: HostInfo, creds: CredentialsInfo, pem: ByteArray, algorithm: Int): KeysetResult
    private external fun deleteKeys(host: HostInfo, creds: CredentialsInfo): BoolResult

    private external fun signMessage(host: HostInfo, creds: CredentialsInfo, message: ByteArray, keyset: ByteArray, refresh: Boolean, algorithm: Int): SignResult
    /**
     * This overload shares the name verifySignature with the public method; the parameter types
     * decide which one is called.
     */
    private external fun verifySignature(signature: ByteArray, message: ByteArray, keyset: ByteArray, publicKey: ByteArray?, algorithm: Int): BoolResult
}
