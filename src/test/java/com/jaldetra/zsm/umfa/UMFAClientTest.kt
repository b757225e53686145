package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.application
import com.jaldetra.zsm.await
import com.jaldetra.zsm.awaitFlag
import com.jaldetra.zsm.awaitJson
import com.jaldetra.zsm.config
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.fido2.DefaultMPCNetworkClient
import com.jaldetra.zsm.utils.IdentityMapper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class UMFAClientTest {
    private val app = application()
    private val server = StandInServer(API_KEY)
    private val config = config("host_url" to server.url, "authentication_host" to server.url, "api_key" to API_KEY)
    private val client = UMFAClient(app, config)

    @After
    fun stopServer() = server.close()

    private fun enroll(userId: String): JSONObject =
        awaitJson { client.enroll(userId, it) }.also { assertNull(it.error) }.value!!

    private fun authenticate(userId: String) = awaitJson { client.authenticate(userId, it) }

    private fun bytes(response: JSONObject, name: String) = Base64.getUrlDecoder().decode(response.getString(name))

    /** Checks an assertion as the relying party does, against the challenge it issued last. */
    private fun assertSignedBy(credential: JSONObject, userId: String, assertion: JSONObject) {
        val response = assertion.getJSONObject("response")
        val clientData = bytes(response, "clientDataJSON")
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(bytes(credential.getJSONObject("response"), "publicKey")))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            update(bytes(response, "authenticatorData") + MessageDigest.getInstance("SHA-256").digest(clientData))
        }

        assertEquals(credential.getString("rawId"), assertion.getString("rawId"))
        assertTrue(verifier.verify(bytes(response, "signature")))
        assertEquals(server.lastChallenge(config.applicationId, userId), JSONObject(String(clientData)).getString("challenge"))
    }

    @Test
    fun enrollReturnsTheCredentialKeepsTheIdentityAndRefusesASecondTime() {
        val credential = enroll("alice")

        assertTrue(credential.getString("rawId").isNotEmpty())
        val identity = server.identityOf(config.applicationId, "alice")
        assertEquals(identity, IdentityMapper.getIdentityId(app, "alice"))
        assertEquals(identity, config.identityId)
        val again = awaitJson { client.enroll("alice", it) }
        assertNull(again.value)
        assertTrue(again.error!!.message!!.contains("already enrolled"))
    }

    @Test
    fun checkEnrollmentFindsTheCredentialOnlyAfterEnroll() {
        val before = awaitJson { client.checkEnrollment("alice", it) }
        val credential = enroll("alice")
        val after = awaitJson { client.checkEnrollment("alice", it) }

        assertNull(before.value)
        assertNull(before.error)
        assertEquals(credential.getString("rawId"), after.value?.getString("rawId"))
    }

    @Test
    fun authenticateSignsTheChallengeAndRefusesUnknownOrBlankUsers() {
        val credential = enroll("alice")

        val assertion = authenticate("alice")

        assertNull(assertion.error)
        assertSignedBy(credential, "alice", assertion.value!!)
        assertTrue(authenticate("bob").error!!.message!!.contains("not enrolled"))
        assertEquals("User ID is missing", authenticate(" ").error?.message)
    }

    @Test
    fun twoUsersEachAuthenticateAsThemselves() {
        val alice = enroll("alice")
        val bob = enroll("bob")

        val aliceAssertion = authenticate("alice")
        val bobAssertion = authenticate("bob")

        assertSignedBy(alice, "alice", aliceAssertion.value!!)
        assertSignedBy(bob, "bob", bobAssertion.value!!)
    }

    @Test
    fun unenrolledUserIsNoLongerEnrolled() {
        enroll("alice")

        val unenrolled = awaitFlag { client.unenroll("alice", it) }

        assertTrue(unenrolled.value)
        val check = awaitJson { client.checkEnrollment("alice", it) }
        assertNull(check.value)
        assertNull(check.error)
        assertTrue(authenticate("alice").error!!.message!!.contains("not enrolled"))
    }

    @Test
    fun unenrollOfAnIdentityWithoutCredentialKeepsTheUserActive() {
        await<Any> { done -> client.relyingParty.checkServerSideIdentity("carol", true) { r, e -> done(r ?: e!!) } }

        val unenrolled = awaitFlag { client.unenroll("carol", it) }

        assertTrue(unenrolled.error!!.message!!.startsWith("User is not enrolled"))
        assertEquals("carol", client.relyingParty.userIdentifier)
    }

    @Test
    fun enrollReportsARegistrationStartThatIsNoJsonOrHasNoOptions() {
        fun enrollAgainst(body: String): ZSMError? {
            val relyingParty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            relyingParty.createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            relyingParty.start()
            try {
                val host = "http://127.0.0.1:${relyingParty.address.port}"
                val client = UMFAClient(app, config("host_url" to server.url, "authentication_host" to host, "api_key" to API_KEY))
                return awaitJson { client.enroll("dave", it) }.also { assertNull(it.value) }.error
            } finally {
                relyingParty.stop(0)
            }
        }

        assertTrue(enrollAgainst("")!!.message!!.startsWith("Failed to verify identity for user: dave"))
        assertEquals("Identity check did not return a Public Key", enrollAgainst("{\"identity_id\":\"id-1\"}")?.message)
    }

    @Test
    fun checkServerSideIdentityStoresTheMappingItIsGiven() {
        val relyingParty = RelyingParty(server.url, API_KEY, "com.example.app", app)
        fun check(create: Boolean) = await<Pair<JSONObject?, ZSMError?>> { done ->
            relyingParty.checkServerSideIdentity("carol", create) { response, error -> done(Pair(response, error)) }
        }

        val unknown = check(false)
        val created = check(true)

        assertEquals(404, (unknown.second as RelyingPartyResponseError).responseCode)
        val identity = created.first!!.getString("identity_id")
        assertEquals(identity, IdentityMapper.getIdentityId(app, "carol"))
        assertEquals(identity, relyingParty.identityID)
    }

    @Test
    fun mpcRoundOtherThan200IsAnErrorWithItsStatus() {
        val network = DefaultMPCNetworkClient(server.url, "wrong-key")

        val (response, error) = await<Pair<JSONObject?, ZSMError?>> { done ->
            network.performMPCRound(JSONObject().put("type", "webauthn.get")) { r, e -> done(Pair(r, e)) }
        }

        assertNull(response)
        assertNotNull(error)
        assertTrue(error!!.message!!.contains("HTTP 401"))
    }

    private companion object {
        const val API_KEY = "test-api-key"
    }
}
