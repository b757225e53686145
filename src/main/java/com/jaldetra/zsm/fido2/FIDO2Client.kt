package com.jaldetra.zsm.fido2

import android.content.Context
import com.jaldetra.zsm.core.CredentialsInfo
import com.jaldetra.zsm.core.HostInfo
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.SecureStorageFactory
import com.jaldetra.zsm.core.StorageBase
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMResultBase
import com.jaldetra.zsm.core.log
import com.jaldetra.zsm.utils.MainExecutor
import com.jaldetra.zsm.utils.toMap
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * A client for WebAuthn credentials whose key is shared with the MPC service.
 * Creating and using a credential each take two native calls with one MPC round between them.
 *
 * @param context The Android application context
 * @param config The ZSM configuration instance
 * @param mpcNetworkClient Carries the MPC rounds; by default over HTTP to the config's host
 */
class FIDO2Client(
    context: Context,
    config: ZSMConfig,
    mpcNetworkClient: MPCNetworkClient? = null
) : ZSMClientBase(context, config) {

    private val mpcNetworkClient: MPCNetworkClient =
        mpcNetworkClient ?: DefaultMPCNetworkClient(config.hostUrl, config.apiKey)

    /**
     * Reads the credential stored for this client. All three values are null when none is stored.
     *
     * @param traceId Trace id attached to any error
     * @param completion Callback with the credential JSON, metadata and error
     */
    fun webauthnRetrieveWithTraceId(
        traceId: String,
        completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                val credential = if (error == null) storage.webauthnCredential else null
                if (credential == null) {
                    completion(null, null, error)
                } else {
                    completion(JSONObject(String(credential, StandardCharsets.UTF_8)), emptyMap(), null)
                }
            }
        } catch (err: Exception) {
            completion(null, null, ZSMError("webauthnRetrieve failed: ${err.message}", traceId))
        }
    }

    /**
     * Creates a credential for the relying party's creation options and stores it.
     *
     * @param creationOptions The `publicKey` creation options of the relying party
     * @param completion Callback with the new credential JSON, metadata and error
     */
    fun webauthnCreate(
        creationOptions: JSONObject,
        completion: (credential: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        withStorage(completion) { storage, host ->
            val creds = storage.credentials
            val start = webauthnCreateStart(host, creds, creationOptions.toString().toByteArray(StandardCharsets.UTF_8))
            mpcRound("webauthnCreate", start, start.mpcRequest, start.clientState, host, completion) { response, clientState ->
                val res = webauthnCreateFinish(host, creds, response, clientState)
                finish("webauthnCreate", res, host.traceId, completion) {
                    storage.webauthnCredential = res.webauthnCredential
                    store(storage, res)
                }
            }
        }
    }

    /**
     * Makes an assertion with the stored credential for the relying party's request options.
     *
     * @param requestOptions The `publicKey` request options of the relying party
     * @param completion Callback with the assertion JSON, metadata and error
     */
    fun webauthnGet(
        requestOptions: JSONObject,
        completion: (assertion: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        withStorage(completion) { storage, host ->
            val credential = storage.webauthnCredential
            if (credential == null) {
                MainExecutor.get(context).execute {
                    completion(null, null, ZSMError("webauthnGet failed: no credentials stored", host.traceId))
                }
                return@withStorage
            }
            val creds = storage.credentials
            val start = webauthnGetStart(host, creds, requestOptions.toString().toByteArray(StandardCharsets.UTF_8),
                storage.keyset, storage.webauthnState, credential)
            mpcRound("webauthnGet", start, start.mpcRequest, start.clientState, host, completion) { response, clientState ->
                val res = webauthnGetFinish(host, creds, response, clientState)
                finish("webauthnGet", res, host.traceId, completion) { store(storage, res) }
            }
        }
    }

    /**
     * Gets the storage and host info, then runs [work] on its own thread.
     */
    private fun withStorage(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        work: (StorageBase, HostInfo) -> Unit
    ) {
        val traceId = UUID.randomUUID().toString()
        try {
            SecureStorageFactory.getStorage(this, getStorageIdentifier()) { storage, error ->
                if (error != null) {
                    completion(null, null, error)
                    return@getStorage
                }
                val host = buildHostInfo(null, null, traceId, config.logLevel.value)
                inBackground(traceId, completion) { work(storage, host) }
            }
        } catch (err: Error) {
            completion(null, null, ZSMError(err.message, traceId))
        }
    }

    /**
     * Runs blocking [work] on its own thread; anything it throws reaches the completion as an error.
     */
    private fun inBackground(
        traceId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        work: () -> Unit
    ) {
        Thread {
            try {
                work()
            } catch (err: Throwable) {
                MainExecutor.get(context).execute { completion(null, null, ZSMError(err.message, traceId)) }
            }
        }.start()
    }

    /**
     * Sends the start call's MPC request to the service, then runs [next] with its answer on a
     * thread of its own.
     */
    private fun mpcRound(
        operation: String,
        start: ZSMResultBase,
        mpcRequest: ByteArray?,
        clientState: ByteArray?,
        host: HostInfo,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        next: (response: ByteArray, clientState: ByteArray) -> Unit
    ) {
        val startError = start.errorMessage
        if (startError != null || mpcRequest == null || clientState == null) {
            log("$operation start Error:", startError ?: "no MPC request", level = LogLevel.ERROR, traceId = host.traceId)
            MainExecutor.get(context).execute {
                completion(null, null, ZSMError("$operation failed: ${startError ?: "no MPC request"}", host.traceId))
            }
            return
        }
        mpcNetworkClient.performMPCRound(JSONObject(String(mpcRequest, StandardCharsets.UTF_8))) { response, error ->
            if (error != null || response == null) {
                log("$operation MPC round Error:", error?.message ?: "no response", level = LogLevel.ERROR, traceId = host.traceId)
                completion(null, null, ZSMError("$operation failed: ${error?.message ?: "no response"}", host.traceId))
            } else {
                inBackground(host.traceId, completion) {
                    next(response.toString().toByteArray(StandardCharsets.UTF_8), clientState)
                }
            }
        }
    }

    /**
     * Hands a finish call's result to the completion on the main thread, after [save] has stored it.
     */
    private fun finish(
        operation: String,
        res: WebAuthnResult,
        traceId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        save: () -> Unit
    ) {
        MainExecutor.get(context).execute {
            if (res.trace?.isNotEmpty() == true) {
                log("$operation trace:", String(res.trace!!, StandardCharsets.UTF_8), level = LogLevel.DEBUG, traceId = traceId)
            }
            val error = res.errorMessage
            val credential = res.webauthnCredential
            if (error != null || credential == null) {
                log("$operation Error:", error ?: "no credential", level = LogLevel.ERROR, traceId = traceId)
                completion(null, null, ZSMError("$operation failed: ${error ?: "no credential"}", traceId))
            } else {
                save()
                val metadata = res.metadata?.let { String(it, StandardCharsets.UTF_8).toMap() } ?: emptyMap()
                completion(JSONObject(String(credential, StandardCharsets.UTF_8)), metadata, null)
            }
        }
    }

    private fun store(storage: StorageBase, res: WebAuthnResult) {
        res.clientKeys?.let { storage.keyset = it }
        res.webauthnState?.let { storage.webauthnState = it }
    }

    /**
     * The native WebAuthn calls: each start builds the MPC request and the client state, and each
     * finish reads the service's answer with that state.
     */
    private external fun webauthnCreateStart(host: HostInfo, creds: CredentialsInfo, creationOptions: ByteArray): WebAuthnCreateStartResult
    private external fun webauthnCreateFinish(host: HostInfo, creds: CredentialsInfo, mpcResponse: ByteArray, clientState: ByteArray): WebAuthnResult
    private external fun webauthnGetStart(host: HostInfo, creds: CredentialsInfo, requestOptions: ByteArray, clientKeys: ByteArray?, webauthnState: ByteArray?, credential: ByteArray): WebAuthnGetStartResult
    private external fun webauthnGetFinish(host: HostInfo, creds: CredentialsInfo, mpcResponse: ByteArray, clientState: ByteArray): WebAuthnResult
}
