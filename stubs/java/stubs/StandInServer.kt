/*
 * Stand-in for the two servers the library talks to, which cannot be had here: the relying party
 * (`authentication_host`, the endpoints that RelyingParty calls) and the MPC service (`host_url`,
 * `POST /api/mpc_round`, which DefaultMPCNetworkClient calls). One small HTTP server on
 * 127.0.0.1 serves both, keeps its state in memory and answers JSON. Every request must carry
 * `Authorization: Bearer <api key>` with the key it was started with.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps registration state per user, keyed by application id and customer-defined identifier, and
 * MPC state per device, keyed by consumer and installation id. Every route goes through one
 * handler that checks the bearer key first (401 on a mismatch) and turns any thrown exception,
 * such as a missing JSON field, into a 400 with the exception message. Each options answer stores
 * a fresh challenge on the user, and the finish step compares the client's signed challenge
 * against that stored value.
 */
class StandInServer(private val apiKey: String) : AutoCloseable {
    private class User(var identityId: String? = null, var challenge: String? = null) {
        /** Registered credentials: id to public key (X.509, base64url). */
        val credentials = ConcurrentHashMap<String, String>()
    }

    /** What the MPC service keeps for one consumer on one installation. */
    private class Device(val credentialId: String, var counter: Long = 0)

    private class Answer(val status: Int, val body: JSONObject)

    private val users = ConcurrentHashMap<String, User>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL, for the config's `host_url` and `authentication_host`. */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        route("/api/umfa/check-identity") { body ->
            val user = users.getOrPut(userKey(body)) { User() }
            if (body.optString("create_new_identity") == "true") user.identityId = newId()
            user.identityId?.let { ok(JSONObject().put("identity_id", it)) } ?: failure(404, "no identity for this user")
        }
        route("/api/webauthn/registration/create-identity-then-start") { body ->
            val user = users.getOrPut(userKey(body)) { User() }
            val identityId = user.identityId ?: newId().also { user.identityId = it }
            val options = JSONObject()
                .put("challenge", newChallenge(user))
                .put("rp", JSONObject().put("id", RP_ID).put("name", "Stand-in relying party"))
                .put("user", JSONObject().put("id", base64Url(identityId.toByteArray()))
                    .put("name", body.getString("customer_defined_identifier"))
                    .put("displayName", body.getString("customer_defined_identifier")))
                .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
            ok(JSONObject().put("identity_id", identityId).put("ccr", JSONObject().put("publicKey", options)))
        }
        route("/api/webauthn/registration/finish-then-authentication-start") { body ->
            val user = users[userKey(body)] ?: return@route failure(404, "no registration was started for this user")
            val credential = body.getJSONObject("credential")
            val response = credential.getJSONObject("response")
            val clientData = JSONObject(String(Base64.getUrlDecoder().decode(response.getString("clientDataJSON"))))
            // Registration here checks only the client data's type and challenge, and stores the
            // public key as sent. A WebAuthn relying party also checks the origin and the
            // authenticator data before accepting a credential.
            if (clientData.optString("type") != "webauthn.create" || clientData.optString("challenge") != user.challenge) {
                return@route failure(400, "the credential does not answer the registration challenge")
            }
            user.credentials[credential.getString("rawId")] = response.getString("publicKey")
            ok(requestOptions(user))
        }
        route("/api/webauthn/authentication/start") { body ->
            val user = users[userKey(body)]
            if (user == null || !user.credentials.containsKey(body.optString("credential_id"))) {
                failure(404, "this credential is not registered for this user")
            } else {
                ok(requestOptions(user))
            }
        }
        route("/api/mpc_round") { body ->
            val deviceKey = body.getString("consumer_id") + "/" + body.getString("installation_id")
            val credentialId = body.getString("credential_id")
            when (body.getString("type")) {
                "webauthn.create" -> {
                    devices[deviceKey] = Device(credentialId)
                    ok(JSONObject().put("credential_id", credentialId).put("counter", 0))
                }
                "webauthn.get" -> {
                    val device = devices[deviceKey]
                    if (device == null || device.credentialId != credentialId) {
                        failure(404, "no credentials registered for this consumer and installation")
                    } else {
                        val counter = synchronized(device) { ++device.counter }
                        ok(JSONObject().put("credential_id", credentialId).put("counter", counter).put("sid", body.getString("sid")))
                    }
                }
                else -> failure(400, "unknown MPC round")
            }
        }
        http.start()
    }

    /** The challenge last issued to a user, for checking what the client signed. */
    fun lastChallenge(applicationId: String, userId: String): String? = users["$applicationId/$userId"]?.challenge

    /** The identity the relying party keeps for a user. */
    fun identityOf(applicationId: String, userId: String): String? = users["$applicationId/$userId"]?.identityId

    override fun close() = http.stop(0)

    private fun requestOptions(user: User): JSONObject {
        val allowed = JSONArray()
        user.credentials.keys.forEach { allowed.put(JSONObject().put("type", "public-key").put("id", it)) }
        val options = JSONObject().put("challenge", newChallenge(user)).put("rpId", RP_ID).put("allowCredentials", allowed)
        return JSONObject().put("identity_id", user.identityId).put("rcr", JSONObject().put("publicKey", options))
    }

    private fun route(path: String, handle: (JSONObject) -> Answer) {
        http.createContext(path) { exchange ->
            val answer = try {
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") failure(401, "unauthorized")
                else handle(JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8)))
            } catch (e: Exception) {
                failure(400, e.message ?: "bad request")
            }
            val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun userKey(body: JSONObject) = body.getString("application_id") + "/" + body.getString("customer_defined_identifier")

    private fun newChallenge(user: User) = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) }).also { user.challenge = it }

    private fun newId() = UUID.randomUUID().toString()

    private fun ok(body: JSONObject) = Answer(200, body)

    private fun failure(status: Int, error: String) = Answer(status, JSONObject().put("error", error))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val RP_ID = "localhost"
    }
}
