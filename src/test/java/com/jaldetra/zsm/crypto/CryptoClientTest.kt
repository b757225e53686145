package com.jaldetra.zsm.crypto

import com.jaldetra.zsm.application
import com.jaldetra.zsm.await
import com.jaldetra.zsm.awaitFlag
import com.jaldetra.zsm.awaitJson
import com.jaldetra.zsm.config
import com.jaldetra.zsm.core.SecureStorageFactory
import com.jaldetra.zsm.core.StorageBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.toUUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CryptoClientTest {
    private val app = application()

    private class Signed(val signature: ByteArray?, val publicKey: ByteArray?, val metadata: Map<String, String>?, val error: ZSMError?)

    private fun sign(client: CryptoClient, message: String): Signed =
        await { done -> client.generateSignature(message) { s, k, m, e -> done(Signed(s, k, m, e)) } }

    private fun verify(client: CryptoClient, signed: Signed, message: String): Boolean =
        awaitFlag { client.verifySignature(signed.signature!!, message, signed.publicKey, it) }.also { assertNull(it.error) }.value

    private fun newKey(config: ZSMConfig = config()) = CryptoClient(app, config).also {
        assertNull(awaitFlag { done -> it.generateKey(done) }.error)
    }

    @After
    fun dropLogFunction() = ZSMLogger.setLogFunction(null)

    @Test
    fun startInitializesLogsThroughTheConfigAndAnswersPing() {
        val lines = mutableListOf<String>()
        val config = config().apply { logging = { _: Any?, line: Any? -> lines += line.toString() } }

        val client = CryptoClient(app, config)

        assertTrue(client.initialized)
        assertTrue(lines.any { it.contains("ZSMClientBase initialized successfully") })
        assertEquals("pong", client.invokeNativePing())
    }

    @Test
    fun generatedKeySignsAndVerifies() {
        val client = newKey()
        assertTrue(client.hasCryptographicKey)

        val first = sign(client, "first message")
        val second = sign(client, "second message")

        assertNull(first.error)
        assertEquals("ECDSAP256", first.metadata?.get("algorithm"))
        assertTrue(verify(client, first, "first message"))
        assertTrue(verify(client, second, "second message"))
        assertFalse(verify(client, first, "first message!"))
    }

    @Test
    fun refreshKeepsThePublicKey() {
        val client = newKey()
        val before = sign(client, "before")

        assertNull(awaitFlag { client.refreshKey(it) }.error)
        val after = sign(client, "after")

        assertArrayEquals(before.publicKey, after.publicKey)
        assertTrue(verify(client, after, "after"))
    }

    @Test
    fun importedPemKeySignsForItsPublicHalf() {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.private.encoded) +
            "\n-----END PRIVATE KEY-----\n"
        val client = CryptoClient(app, config())

        assertNull(awaitFlag { client.importKey(pem.toByteArray(), it) }.error)
        val signed = sign(client, "imported")

        assertArrayEquals(pair.public.encoded, signed.publicKey)
        val jdk = Signature.getInstance("SHA256withECDSA").apply { initVerify(pair.public); update("imported".toByteArray()) }
        assertTrue(jdk.verify(signed.signature))
        val empty = awaitFlag { client.importKey(ByteArray(0), it) }
        assertFalse(empty.value)
        assertEquals("_importKey failed: no pem present", empty.error?.message)
    }

    @Test
    fun deletedKeyIsGoneAndCannotSign() {
        val client = newKey()

        assertTrue(awaitFlag { client.deleteKey(it) }.value)

        assertFalse(client.hasCryptographicKey)
        assertEquals("generateSignature failed: no key present", sign(client, "m").error?.message)
    }

    @Test
    fun rsaAndAesAlgorithmsFromTheConfigSignAndVerify() {
        for (algorithm in listOf("RSA2048", "aes128ctr")) {
            val client = newKey(config("mpc_algorithm" to algorithm))
            val signed = sign(client, "message")

            assertNull(signed.error)
            assertEquals(algorithm.uppercase(), signed.metadata?.get("algorithm"))
            assertTrue(verify(client, signed, "message"))
            assertFalse(verify(client, signed, "massage"))
        }
    }

    @Test
    fun factoryResetUnbindAndEnclaveSignature() {
        val config = config()
        val client = newKey(config)
        val identifier = (app.packageName + config.hostUrl + config.consumerId).toUUID()
        val storage = await<StorageBase> { done -> SecureStorageFactory.getStorage(client, identifier) { s, _ -> done(s) } }
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(storage.credentials.publicKey))
        val digest = MessageDigest.getInstance("SHA-256").digest("challenge".toByteArray())

        val enclaveSignature = client.signMessageEnclave(digest)
        val unbound = awaitJson { client.unbind(it) }
        val reset = await { done -> client.factoryReset { success, _, error -> done(Pair(success, error)) } }

        assertNotNull(enclaveSignature)
        val jdk = Signature.getInstance("NONEwithECDSA")
        jdk.initVerify(publicKey)
        jdk.update(digest)
        assertTrue(jdk.verify(enclaveSignature))
        assertEquals("unbound", unbound.value?.getString("status"))
        assertEquals(Pair(true, null), reset)
        assertFalse(client.hasCryptographicKey)
    }
}
