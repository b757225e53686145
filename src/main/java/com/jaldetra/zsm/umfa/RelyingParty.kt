/*
 * Talks to a relying-party server for identity checks, WebAuthn registration and authentication by
 * posting JSON to fixed endpoints. Each public or internal call builds a payload, sends it through
 * makePostRequest on one background thread, and gets its callback on the main thread. Before a
 * callback is forwarded, the response can update the shared session fields: identityID,
 * credentialID, publicKey and the customer identifier. New identity IDs are also written through
 * IdentityMapper for the user ID. authenticationStart reads identityID and needs a credential ID,
 * which registrationFinishAuthenticationStart records.
 */
package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.IdentityMapper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class RelyingParty(
    private val host: String,
    private val apiKey: String,
    private val applicationId: String,
    private val context: Context
) {
    /**
     * Set only by checkServerSideIdentity or through userIdentifier, and cleared by unbind.
     */
    private var customerDefinedIdentifier: String? = null
    var credentialID: String? = null
    var identityID: String? = null
    /**
     * Replaced on every successful create-identity-then-start response. It is null until then and
     * after unbind.
     */
    internal var publicKey: JSONObject? = null
    /**
     * With a single thread, requests run one at a time in the order they were submitted. Response
     * handlers run on the main looper, so that is where the session fields are written.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Delegates reads and writes to customerDefinedIdentifier, so both names always hold the same
     * value.
     */
    var userIdentifier: String? by ::customerDefinedIdentifier

    /**
     * Only the in-memory fields are cleared. A request already in flight can still set them again
     * when its callback runs on the main thread.
     */
    fun unbind() {
        customerDefinedIdentifier = null
        credentialID = null
        identityID = null
        publicKey = null
    }

    // Runs the request on the background executor; the callback is always delivered on the main thread.
    private fun makePostRequest(
        endpoint: String,
        body: JSONObject,
        traceId: String?,
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        executor.execute {
            val url = URL("${host.trimEnd('/')}/${endpoint.trimStart('/')}")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true

                ZSMLogger.log("Making request to $url with body: $body")

                // The body is written and the writer closed before responseCode is read, because
                // reading the code completes the exchange.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }

                val responseCode = connection.responseCode
                // For non-2xx statuses HttpURLConnection exposes the body on errorStream rather
                // than inputStream.
                val inputStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val response = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }

                if (responseCode in 200..299) {
                    ZSMLogger.log("Request successful ($url) - $response")
                    // Parsed here, so a 2xx body that is not valid JSON ends in the catch below.
                    val json = JSONObject(response)
                    mainHandler.post { callback(json, null) }
                } else {
                    // Uses the JSON "error" field when there is one. Otherwise it uses the raw
                    // body: {"error":"bad key"} gives "bad key", and plain text is returned whole.
                    val errorMessage = try {
                        JSONObject(response).optString("error", response)
                    } catch (e: Exception) { response }
                    ZSMLogger.log("Request failed ($url) - HTTP $responseCode - $errorMessage")
                    mainHandler.post { callback(null, RelyingPartyResponseError(responseCode, errorMessage, traceId)) }
                }
            } catch (e: Exception) {
                ZSMLogger.log("Network request failed ($url): ${e.message}")
                mainHandler.post { callback(null, RelyingPartyError(e, traceId)) }
            } finally {
                // Runs on every path, including after a failure.
                connection.disconnect()
            }
        }
    }

    fun authenticationStart(
        userId: String, credentialId: String?,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // This early return calls the callback directly on the caller's thread, not through the
        // main handler, and sends no request.
        if (credentialId == null) {
            callback(null, RelyingPartyError("No credential ID provided", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId))
            return
        }

        val payload = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential_id", credentialId)
            // identity_id is sent only when an earlier response has supplied one.
            identityID?.let { put("identity_id", it) }
        }

        ZSMLogger.log("Authentication request payload: $payload")

        makePostRequest("api/webauthn/authentication/start", payload, traceId) { response, error ->
            if (response != null) {
                val respIdentityId = response.optString("identity_id", "")
                // The response's identity is adopted only when none is held yet, so an existing
                // identityID is never replaced here.
                if (respIdentityId.isNotEmpty() && identityID == null) {
                    identityID = respIdentityId
                    ZSMLogger.log("Identity ID retrieved during authentication: $identityID")
                    IdentityMapper.storeIdentityId(context, userId, identityID!!)
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityID")
                }
            }
            // The response and error reach the caller unchanged, after the state updates above.
            callback(response, error)
        }
    }

    internal fun createIdentityThenRegistrationStart(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
        }

        // On success, publicKey is taken from the "ccr" object.
        makePostRequest("api/webauthn/registration/create-identity-then-start", payload, traceId) { response, error ->
            if (response != null) {
                // Null if "ccr" or "publicKey" is missing; the caller reports that.
                publicKey = response.optJSONObject("ccr")?.optJSONObject("publicKey")
                val respIdentityId = response.optString("identity_id", "")
                // Unlike the authentication and registration-finish paths, a non-empty identity_id
                // here always replaces the current identityID.
                if (respIdentityId.isNotEmpty()) {
                    identityID = respIdentityId
                    ZSMLogger.log("Identity ID retrieved: $identityID")
                    IdentityMapper.storeIdentityId(context, userId, identityID!!)
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityID")
                }
            }
            callback(response, error)
        }
    }

    internal fun registrationFinishAuthenticationStart(
        userId: String, credential: JSONObject,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential", credential)
        }

        makePostRequest("api/webauthn/registration/finish-then-authentication-start", payload, traceId) { response, error ->
            if (response != null) {
                // The credential ID comes from the credential that was sent, not from the
                // response. It becomes null if that credential has no "rawId".
                credentialID = if (credential.has("rawId")) credential.getString("rawId") else null
                val respIdentityId = response.optString("identity_id", "")
                if (respIdentityId.isNotEmpty() && identityID == null) {
                    identityID = respIdentityId
                    ZSMLogger.log("Identity ID retrieved during registration finish: $identityID")
                    IdentityMapper.storeIdentityId(context, userId, identityID!!)
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityID")
                }
            }
            callback(response, error)
        }
    }

    fun checkServerSideIdentity(
        userId: String, createNewIdentity: Boolean = false,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // Recorded before the request, so the identifier stays set even if the check fails.
        customerDefinedIdentifier = userId

        val payload = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            // The flag is sent as the string "true", and only when it is requested.
            if (createNewIdentity) put("create_new_identity", "true")
        }

        makePostRequest("api/umfa/check-identity", payload, traceId) { response, error ->
            if (response != null) {
                val respIdentityId = response.optString("identity_id", "")
                // Any non-empty identity_id replaces the stored one and is persisted for this user
                // ID.
                if (respIdentityId.isNotEmpty()) {
                    identityID = respIdentityId
                    ZSMLogger.log("Identity ID retrieved from check-identity: $identityID")
                    IdentityMapper.storeIdentityId(context, userId, identityID!!)
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityID")
                }
            }
            callback(response, error)
        }
    }
}
