/*
 * Wraps the Android KeyStore for two jobs: AES-GCM encryption of string secrets, and EC signing.
 * encrypt creates an AES key under the secret's alias and returns the ciphertext and IV as Base64.
 * decrypt finds that key by the same alias and needs that exact IV. On the signing side,
 * generateKeyPair or generateSigningKey must first create an EC pair under an alias. Only then can
 * signMessage, verifySignature or getPublicKey use it. The digests the key permits must suit the
 * signature algorithm, and the default algorithm hashes nothing.
 */
package com.jaldetra.zsm.utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.jaldetra.zsm.core.ZSMLogger

import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

object KeystoreHelper {
    private const val PROVIDER = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val EMPTY = ""
    private const val NEW_LINE = "\n"
    /**
     * The GCM authentication tag length; it must match the tag length the cipher used when
     * encrypting.
     */
    private const val TAG_LENGTH_BITS = 128

    /**
     * NONEwithECDSA signs the given bytes without hashing them, so it only works with keys whose
     * allowed digests include DIGEST_NONE, which is the default digest for both generators below.
     */
    const val DEFAULT_DIGEST = KeyProperties.DIGEST_NONE
    const val DEFAULT_ALGORITHM = "NONEwithECDSA"

    /**
     * Encrypts the provided secret using a newly created key in android keystore and returns the encrypted secret and initialization vector (IV)
     */
    fun encrypt(secret: EncryptionSecret): DecryptionSecret {
        // Get a new symmetric AES key from the keystore
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        // The alias links this key to the returned DecryptionSecret, and decrypt looks it up again
        // by that alias; GCM with no padding matches TRANSFORMATION.
        val keySpec = KeyGenParameterSpec
            .Builder(secret.alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(keySpec)
        val key = keyGenerator.generateKey()

        // Encrypt the secret and create an initialization vector
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed, so the keystore picks one, which is read back from cipher.iv after
            // init.
            init(Cipher.ENCRYPT_MODE, key)
        }
        // GCM output is the plaintext followed by a 16-byte tag, so a 4-byte secret gives 20
        // bytes.
        val encryptedBytes = cipher.doFinal(secret.data.toByteArray())

        // NO_PADDING drops the trailing '=' but does not turn off line wrapping; 20 bytes become
        // 27 characters instead of 28.
        val encryptedData = Base64.encodeToString(encryptedBytes, Base64.NO_PADDING)
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_PADDING)

        // Newlines from Base64 line wrapping are removed so each stored value is a single line.
        return DecryptionSecret(secret.alias, encryptedData.replace(NEW_LINE, EMPTY), iv.replace(NEW_LINE, EMPTY))
    }

    /**
     * Decrypts the encrypted secret and initialization vector (IV) using the encryption key stored in android keystore
     */
    fun decrypt(decryptionSecret: DecryptionSecret): EncryptionSecret {
        // The IV must be the one returned with this ciphertext, or the tag check in doFinal fails.
        val iv = Base64.decode(decryptionSecret.iv, Base64.NO_PADDING)
        val encryptedBytes = Base64.decode(decryptionSecret.data, Base64.NO_PADDING)

        // Get the encryption key from keystore
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // For an unknown alias getEntry gives null and this cast throws, so an unknown alias
        // raises an exception instead of producing a result.
        val key = keyStore.getEntry(decryptionSecret.alias, null) as KeyStore.SecretKeyEntry

        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key.secretKey, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        }

        // doFinal throws if the key, IV or ciphertext do not match the tag; the bytes are read as
        // UTF-8, the same charset toByteArray used.
        val decryptedData = String(cipher.doFinal(encryptedBytes))
        return EncryptionSecret(decryptionSecret.alias, decryptedData)
    }

    /**
     * Generates an EC key pair in the Android KeyStore under [alias].
     */
    fun generateKeyPair(alias: String, digests: String = KeyProperties.DIGEST_NONE) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setDigests(digests)
            .build()

        generator.initialize(spec)
        generator.generateKeyPair()
    }

    fun deleteKeyPair(alias: String) {
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        keyStore.deleteEntry(alias)
        ZSMLogger.log("Deleted keypair $alias")
    }

    /**
     * Generates a signing key pair only if the key does not exist.
     */
    fun generateSigningKey(alias: String, digests: String = KeyProperties.DIGEST_NONE) {
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // Unlike generateKeyPair, an existing alias is kept, so repeated calls leave the same pair
        // in place and earlier signatures still verify.
        if (keyStore.containsAlias(alias)) return

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setDigests(digests)
            .build()

        generator.initialize(spec)
        generator.generateKeyPair()
    }

    fun signMessage(alias: String, data: ByteArray, algorithm: String = DEFAULT_ALGORITHM): ByteArray? {
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // A missing alias, or an entry that is not a private key, yields null instead of an
        // exception.
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey ?: return null

        return try {
            val signature = Signature.getInstance(algorithm)
            signature.initSign(privateKey)
            signature.update(data)
            signature.sign()
        } catch (e: InvalidKeyException) {
            // If the key is invalid, delete it
            ZSMLogger.log("Key [$alias] is invalid. Deleting and regenerating. Reason: ${e.message}")
            // Only the entry is removed; because the alias is then absent, a later
            // generateSigningKey call creates a new pair.
            deleteKeyPair(alias)
            null
        }
    }

    fun verifySignature(alias: String, data: ByteArray, signatureBytes: ByteArray, algorithm: String = DEFAULT_ALGORITHM): Boolean {
        // A missing public key gives false; exceptions from the Signature calls below are not
        // caught here.
        val publicKey = getPublicKey(alias) ?: return false
        val signature = Signature.getInstance(algorithm)
        signature.initVerify(publicKey)
        signature.update(data)
        return signature.verify(signatureBytes)
    }

    fun getPublicKey(alias: String): PublicKey? {
        return try {
            val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
            // The public key is read from the certificate stored with the pair, so an alias
            // without a certificate gives null.
            val key = keyStore.getCertificate(alias)?.publicKey
            if (key == null) {
                ZSMLogger.log("Public key for alias $alias not found.")
            }
            key
        } catch (e: Exception) {
            // Both branches return null; the message check only chooses which log line is written.
            if (e.message?.contains("code 7") == true) {
                ZSMLogger.log("KeyStore entry missing for alias $alias. Returning null.")
                null
            } else {
                ZSMLogger.log("Unexpected KeyStore error: ${e.message}")
                null
            }
        }
    }
}
