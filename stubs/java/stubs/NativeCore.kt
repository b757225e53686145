/*
 * Stand-in for the library's native core (libzsm), which cannot be had here: the real engine is a
 * multi-party-computation core that shares every key with the MPC service. This one does the
 * cryptography locally with the JDK's providers. The JNI functions of stubs/native/zsm.c hand
 * each call on to this class, which builds the project's own result classes. Errors go back as
 * UTF-8 text in a result's error bytes, never as a thrown exception.
 */
package stubs

import com.jaldetra.zsm.core.BoolResult
import com.jaldetra.zsm.core.CredentialsInfo
import com.jaldetra.zsm.core.HostInfo
import com.jaldetra.zsm.core.KeysetResult
import com.jaldetra.zsm.core.SignResult
import com.jaldetra.zsm.crypto.MPCAlgorithm
import com.jaldetra.zsm.fido2.WebAuthnCreateStartResult
import com.jaldetra.zsm.fido2.WebAuthnGetStartResult
import com.jaldetra.zsm.fido2.WebAuthnResult
import org.json.JSONObject
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object NativeCore {

    /** The engine is ready when the JDK has every algorithm that it uses. */
    @JvmStatic
    fun initialize() {
        KeyPairGenerator.getInstance("EC")
        KeyPairGenerator.getInstance("RSA")
        Cipher.getInstance("AES/CTR/NoPadding")
    }

    @JvmStatic
    fun invokeNativePing(): String = "pong"

    @JvmStatic
    fun generateKeys(host: HostInfo, creds: CredentialsInfo, algorithm: Int): KeysetResult = keysetResult {
        val alg = algorithm(algorithm)
        Keyset.generate(alg).encode() to trace(host, creds, "generateKeys ${alg.name}")
    }

    @JvmStatic
    fun refreshKeys(host: HostInfo, creds: CredentialsInfo, keyset: ByteArray, algorithm: Int): KeysetResult = keysetResult {
        Keyset.decode(keyset, algorithm(algorithm)).encode() to trace(host, creds, "refreshKeys")
    }

    @JvmStatic
    fun importKeys(host: HostInfo, creds: CredentialsInfo, pem: ByteArray, algorithm: Int): KeysetResult = keysetResult {
        val alg = algorithm(algorithm)
        Keyset.import(alg, String(pem, Charsets.UTF_8)).encode() to trace(host, creds, "importKeys ${alg.name}")
    }

    @JvmStatic
    fun deleteKeys(host: HostInfo, creds: CredentialsInfo): BoolResult =
        BoolResult(true, null, null, trace(host, creds, "deleteKeys"))

    @JvmStatic
    fun signMessage(host: HostInfo, creds: CredentialsInfo, message: ByteArray, keyset: ByteArray, refresh: Boolean, algorithm: Int): SignResult =
        try {
            val alg = algorithm(algorithm)
            val keys = Keyset.decode(keyset, alg)
            val metadata = "algorithm: ${alg.name}\nrefreshed: $refresh\nconsumer_id: ${creds.consumerId}"
            SignResult(keys.sign(message), if (refresh) keys.encode() else keyset, keys.publicKey,
                metadata.toByteArray(), null, trace(host, creds, "signMessage ${alg.name}"))
        } catch (e: Exception) {
            SignResult(null, null, null, null, errorText(e), null)
        }

    /** The key bytes are a public key (X.509) or a keyset. */
    @JvmStatic
    fun verifySignature(signature: ByteArray, message: ByteArray, keyset: ByteArray, publicKey: ByteArray?, algorithm: Int): BoolResult =
        try {
            val alg = algorithm(algorithm)
            val keyBytes = publicKey ?: keyset
            val keys = if (keyBytes.firstOrNull() == '{'.code.toByte()) Keyset.decode(keyBytes, alg) else Keyset(alg, null, keyBytes)
            BoolResult(keys.verify(message, signature), null, null, null)
        } catch (e: Exception) {
            BoolResult(false, null, errorText(e), null)
        }

    /** Checks the relying party's creation options and makes the credential key the MPC round registers. */
    @JvmStatic
    fun webauthnCreateStart(host: HostInfo, creds: CredentialsInfo, creationOptions: ByteArray): WebAuthnCreateStartResult =
        try {
            val options = json(creationOptions)
            val rpId = options.getJSONObject("rp").getString("id")
            options.getJSONObject("user").getString("id")
            val params = options.getJSONArray("pubKeyCredParams")
            require((0 until params.length()).any { params.getJSONObject(it).optInt("alg") == ES256 }) {
                "the relying party allows no ES256 credential"
            }
            val keys = Keyset.generate(MPCAlgorithm.ECDSAP256)
            val credentialId = base64Url(random(16))
            val request = mpcRequest("webauthn.create", creds, credentialId).put("public_key", base64Url(keys.publicKey!!))
            val state = JSONObject().put("credential_id", credentialId).put("rp_id", rpId)
                .put("challenge", options.getString("challenge")).put("keys", String(keys.encode(), Charsets.UTF_8))
            WebAuthnCreateStartResult(bytes(request), null, bytes(state), creationOptions, null,
                trace(host, creds, "webauthnCreateStart"), host.traceId, null)
        } catch (e: Exception) {
            WebAuthnCreateStartResult(null, null, null, null, null, null, host.traceId, errorText(e))
        }

    /** Builds the credential once the MPC service has registered it. */
    @JvmStatic
    fun webauthnCreateFinish(host: HostInfo, creds: CredentialsInfo, mpcResponse: ByteArray, clientState: ByteArray): WebAuthnResult =
        webauthnResult(host, creds, "webauthnCreateFinish") {
            val state = json(clientState)
            val credentialId = state.getString("credential_id")
            require(json(mpcResponse).optString("credential_id") == credentialId) {
                "the MPC service did not register credential $credentialId"
            }
            val keys = Keyset.decode(state.getString("keys").toByteArray(), MPCAlgorithm.ECDSAP256)
            val credential = publicKeyCredential(credentialId, JSONObject()
                .put("clientDataJSON", base64Url(clientData("webauthn.create", state)))
                .put("publicKey", base64Url(keys.publicKey!!))
                .put("publicKeyAlgorithm", ES256))
            val clientKeys = JSONObject().put("credential_id", credentialId).put("rp_id", state.getString("rp_id"))
                .put("keys", state.getString("keys"))
            Triple(bytes(clientKeys), bytes(JSONObject().put("credential_id", credentialId).put("counter", 0)), bytes(credential))
        }

    /** Checks the relying party's request options against the stored credential and opens a signing session. */
    @JvmStatic
    fun webauthnGetStart(host: HostInfo, creds: CredentialsInfo, requestOptions: ByteArray, clientKeys: ByteArray?,
                         webauthnState: ByteArray?, credential: ByteArray): WebAuthnGetStartResult =
        try {
            val options = json(requestOptions)
            val keys = json(clientKeys ?: throw IllegalStateException("no client keys are stored for the credential"))
            val stored = json(credential)
            val credentialId = stored.getString("rawId")
            val allowed = options.optJSONArray("allowCredentials")
            require(allowed == null || allowed.length() == 0 || (0 until allowed.length()).any { allowed.getJSONObject(it).optString("id") == credentialId }) {
                "the relying party allows no credentials held here"
            }
            val rpId = keys.getString("rp_id")
            require(options.optString("rpId", rpId) == rpId) { "the credential is for $rpId, not ${options.optString("rpId")}" }
            val sid = base64Url(random(16))
            val request = mpcRequest("webauthn.get", creds, credentialId).put("sid", sid)
            val state = JSONObject().put("credential_id", credentialId).put("rp_id", rpId).put("sid", sid)
                .put("challenge", options.getString("challenge")).put("keys", keys.getString("keys"))
            val publicKey = Base64.getUrlDecoder().decode(stored.getJSONObject("response").getString("publicKey"))
            WebAuthnGetStartResult(bytes(request), null, sid.toByteArray(), bytes(state), publicKey, webauthnState,
                requestOptions, null, trace(host, creds, "webauthnGetStart"), host.traceId, null)
        } catch (e: Exception) {
            WebAuthnGetStartResult(null, null, null, null, null, null, null, null, null, host.traceId, errorText(e))
        }

    /**
     * Makes the assertion with the signature counter that the MPC service gave for this session:
     * the signature is over authenticatorData and SHA-256 of clientDataJSON.
     */
    @JvmStatic
    fun webauthnGetFinish(host: HostInfo, creds: CredentialsInfo, mpcResponse: ByteArray, clientState: ByteArray): WebAuthnResult =
        webauthnResult(host, creds, "webauthnGetFinish") {
            val state = json(clientState)
            val answer = json(mpcResponse)
            val credentialId = state.getString("credential_id")
            require(answer.optString("sid") == state.getString("sid") && answer.optString("credential_id") == credentialId) {
                "the MPC answer belongs to another session"
            }
            val counter = answer.getLong("counter")
            val authenticatorData = sha256(state.getString("rp_id").toByteArray()) + USER_PRESENT_AND_VERIFIED +
                ByteBuffer.allocate(4).putInt(counter.toInt()).array()
            val clientData = clientData("webauthn.get", state)
            val signature = Keyset.decode(state.getString("keys").toByteArray(), MPCAlgorithm.ECDSAP256)
                .sign(authenticatorData + sha256(clientData))
            val assertion = publicKeyCredential(credentialId, JSONObject()
                .put("clientDataJSON", base64Url(clientData))
                .put("authenticatorData", base64Url(authenticatorData))
                .put("signature", base64Url(signature)))
            Triple(null, bytes(JSONObject().put("credential_id", credentialId).put("counter", counter)), bytes(assertion))
        }

    private const val ES256 = -7
    private const val USER_PRESENT_AND_VERIFIED: Byte = 0x05

    private fun webauthnResult(host: HostInfo, creds: CredentialsInfo, operation: String,
                               work: () -> Triple<ByteArray?, ByteArray, ByteArray>): WebAuthnResult =
        try {
            val (clientKeys, state, credential) = work()
            WebAuthnResult(clientKeys, state, credential, null, trace(host, creds, operation), host.traceId, null)
        } catch (e: Exception) {
            WebAuthnResult(null, null, null, null, null, host.traceId, errorText(e))
        }

    private fun mpcRequest(type: String, creds: CredentialsInfo, credentialId: String) = JSONObject()
        .put("type", type).put("consumer_id", creds.consumerId).put("installation_id", creds.installationId)
        .put("credential_id", credentialId)

    private fun publicKeyCredential(credentialId: String, response: JSONObject) = JSONObject()
        .put("id", credentialId).put("rawId", credentialId).put("type", "public-key").put("response", response)

    private fun clientData(type: String, state: JSONObject) = bytes(JSONObject().put("type", type)
        .put("challenge", state.getString("challenge")).put("origin", "https://${state.getString("rp_id")}"))

    private fun json(bytes: ByteArray) = JSONObject(String(bytes, Charsets.UTF_8))

    private fun bytes(json: JSONObject) = json.toString().toByteArray(Charsets.UTF_8)

    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun keysetResult(work: () -> Pair<ByteArray, ByteArray>): KeysetResult =
        try {
            val (keyset, trace) = work()
            KeysetResult(keyset, null, null, trace)
        } catch (e: Exception) {
            KeysetResult(null, null, errorText(e), null)
        }

    private fun algorithm(value: Int) =
        MPCAlgorithm.entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("unknown algorithm $value")

    internal fun errorText(e: Exception) = (e.message ?: e.javaClass.simpleName).toByteArray(Charsets.UTF_8)

    internal fun trace(host: HostInfo, creds: CredentialsInfo, operation: String) =
        "trace_id:${host.traceId}\n$operation for consumer ${creds.consumerId}".toByteArray(Charsets.UTF_8)

    internal fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { parts.forEach { update(it) } }.digest()

    /**
     * A key of one algorithm: the private key (PKCS#8) or the AES secret, and the public key
     * (X.509) where there is one. A keyset holds both; a verifier may hold only the public key.
     */
    internal class Keyset(val algorithm: MPCAlgorithm, val key: ByteArray?, val publicKey: ByteArray?) {
        private val family = when (algorithm) {
            MPCAlgorithm.ECDSAP256 -> "EC"
            MPCAlgorithm.RSA2048, MPCAlgorithm.RSA3072, MPCAlgorithm.RSA4096 -> "RSA"
            MPCAlgorithm.AES128ECB, MPCAlgorithm.AES128CTR -> "AES"
        }

        /** A new keyset of the same key: the epoch makes each encoding differ. */
        fun encode(): ByteArray = JSONObject()
            .put("algorithm", algorithm.name)
            .put("key", key?.let { Base64.getEncoder().encodeToString(it) })
            .put("public_key", publicKey?.let { Base64.getEncoder().encodeToString(it) })
            .put("epoch", UUID.randomUUID().toString())
            .toString().toByteArray(Charsets.UTF_8)

        fun privateKey(): PrivateKey = KeyFactory.getInstance(family).generatePrivate(PKCS8EncodedKeySpec(key ?: noKey()))

        private fun public(): PublicKey = KeyFactory.getInstance(family).generatePublic(X509EncodedKeySpec(publicKey ?: noKey()))

        private fun signature() = Signature.getInstance(if (family == "EC") "SHA256withECDSA" else "SHA256withRSA")

        fun sign(message: ByteArray): ByteArray =
            if (family == "AES") tag(message)
            else signature().run {
                initSign(privateKey())
                update(message)
                sign()
            }

        fun verify(message: ByteArray, signature: ByteArray): Boolean =
            if (family == "AES") MessageDigest.isEqual(tag(message), signature)
            else signature().run {
                initVerify(public())
                update(message)
                verify(signature)
            }

        /** The AES tag: SHA-256 of the message, encrypted with the algorithm's mode. */
        private fun tag(message: ByteArray): ByteArray {
            val secret = SecretKeySpec(key ?: throw IllegalArgumentException("an AES key has no public key"), "AES")
            val cipher = if (algorithm == MPCAlgorithm.AES128CTR) {
                Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(ByteArray(16))) }
            } else {
                Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret) }
            }
            return cipher.doFinal(sha256(message))
        }

        private fun noKey(): Nothing = throw IllegalArgumentException("the keyset holds no key")

        companion object {
            fun generate(algorithm: MPCAlgorithm): Keyset = when (algorithm) {
                MPCAlgorithm.AES128ECB, MPCAlgorithm.AES128CTR ->
                    Keyset(algorithm, ByteArray(16).also { SecureRandom().nextBytes(it) }, null)
                else -> {
                    val generator = KeyPairGenerator.getInstance(if (algorithm == MPCAlgorithm.ECDSAP256) "EC" else "RSA")
                    if (algorithm == MPCAlgorithm.ECDSAP256) generator.initialize(ECGenParameterSpec("secp256r1"))
                    else generator.initialize(rsaBits(algorithm))
                    val pair = generator.generateKeyPair()
                    Keyset(algorithm, pair.private.encoded, pair.public.encoded)
                }
            }

            fun decode(bytes: ByteArray, expected: MPCAlgorithm): Keyset {
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                val algorithm = MPCAlgorithm.valueOf(json.getString("algorithm"))
                require(algorithm == expected) { "the keyset is for ${algorithm.name}, not ${expected.name}" }
                fun field(name: String) = json.optString(name).takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
                return Keyset(algorithm, field("key"), field("public_key"))
            }

            /** Reads a PEM private key (PKCS#8) of the algorithm's kind and size. */
            fun import(algorithm: MPCAlgorithm, pem: String): Keyset {
                val body = Regex("-----BEGIN PRIVATE KEY-----([A-Za-z0-9+/=\\s]+)-----END PRIVATE KEY-----").find(pem)
                    ?: throw IllegalArgumentException("not a PEM private key (PKCS#8)")
                val der = Base64.getMimeDecoder().decode(body.groupValues[1])
                val publicKey = when (algorithm) {
                    MPCAlgorithm.ECDSAP256 -> {
                        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der)) as ECPrivateKey
                        require(key.params.order.bitLength() == 256) { "the EC key is not on P-256" }
                        KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(multiply(key.params, key.s), key.params))
                    }
                    MPCAlgorithm.RSA2048, MPCAlgorithm.RSA3072, MPCAlgorithm.RSA4096 -> {
                        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
                        require(key.modulus.bitLength() == rsaBits(algorithm)) { "the RSA key is not of ${rsaBits(algorithm)} bits" }
                        KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent))
                    }
                    else -> throw IllegalArgumentException("a PEM private key cannot be imported for ${algorithm.name}")
                }
                return Keyset(algorithm, der, publicKey.encoded)
            }

            private fun rsaBits(algorithm: MPCAlgorithm) = when (algorithm) {
                MPCAlgorithm.RSA3072 -> 3072
                MPCAlgorithm.RSA4096 -> 4096
                else -> 2048
            }

            /** The public point k·G, by double and add in affine coordinates. */
            private fun multiply(params: ECParameterSpec, k: BigInteger): ECPoint {
                var result = ECPoint.POINT_INFINITY
                var addend = params.generator
                for (i in 0 until k.bitLength()) {
                    if (k.testBit(i)) result = add(params, result, addend)
                    addend = add(params, addend, addend)
                }
                return result
            }

            private fun add(params: ECParameterSpec, p: ECPoint, q: ECPoint): ECPoint {
                if (p == ECPoint.POINT_INFINITY) return q
                if (q == ECPoint.POINT_INFINITY) return p
                val prime = (params.curve.field as ECFieldFp).p
                if (p.affineX == q.affineX && (p.affineY + q.affineY).mod(prime).signum() == 0) return ECPoint.POINT_INFINITY
                val slope = if (p == q) {
                    (p.affineX.pow(2) * BigInteger.valueOf(3) + params.curve.a) * (p.affineY.shiftLeft(1)).modInverse(prime)
                } else {
                    (q.affineY - p.affineY) * (q.affineX - p.affineX).modInverse(prime)
                }.mod(prime)
                val x = (slope.pow(2) - p.affineX - q.affineX).mod(prime)
                return ECPoint(x, (slope * (p.affineX - x) - p.affineY).mod(prime))
            }
        }
    }
}
