/*
 * Stand-in for the device keystore, the security provider "AndroidKeyStore", which Robolectric
 * lacks. It keeps ordinary JDK keys in memory under their aliases, with only what the library
 * calls: the KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that take a
 * KeyGenParameterSpec, and an AES SecretKeyFactory that describes a key as a KeyInfo: kept in
 * software, not inside secure hardware. The host installs it once, as a device comes with it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("SecretKeyFactory.AES", AesKeyFactory::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The device's keys: a SecretKey or a KeyPair under each alias. */
        private val entries = ConcurrentHashMap<String, Any>()

        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }

        private fun keySpec(params: AlgorithmParameterSpec?) =
            params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val entry = entries[alias]) {
                is SecretKey -> entry
                is KeyPair -> entry.private
                else -> null
            }

        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }

        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val entry = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(entry)
                is KeyPair -> KeyStore.PrivateKeyEntry(entry.private, arrayOf(PublicKeyCertificate(entry.public)))
                else -> null
            }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are made by the generators")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keySpec(params)
        }

        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val bits = spec.keySize.takeIf { it > 0 } ?: 128
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = key
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keySpec(params)
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            return generator.generateKeyPair().also { entries[spec.keystoreAlias] = it }
        }
    }

    class AesKeyFactory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>?): KeySpec {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo is given")
            val alias = entries.entries.firstOrNull { it.value === key }?.key ?: throw InvalidKeySpecException("not a key of this keystore")
            return KeyInfo(
                alias, false, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8, null, null, null, 0,
                arrayOf(), arrayOf(), arrayOf(), arrayOf(), false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT
            )
        }

        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException("keys are made by the generators")
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw InvalidKeyException("keys are made by the generators")
    }

    /** A key pair's certificate: only its public key is read. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "certificate of $key"
    }
}
