package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.jaldetra.zsm.core.ZSMLogger

import java.nio.ByteBuffer
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Secure storage for secret keys: data is encrypted with a master key held in the
 * Android KeyStore and kept in shared preferences.
 */
open class KeystoreSecretStorage @JvmOverloads constructor(
    protected val context: Context,
    private val forTesting: Boolean = false
) {
    /**
     * All aliases share a single preferences file, so storing under an alias that already exists
     * overwrites the previous value.
     */
    protected val securePrefs: SharedPreferences = context.getSharedPreferences("ZSM_SECURE_STORAGE", Context.MODE_PRIVATE)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        // One master key protects every stored entry; if it is deleted, none of the stored values
        // can be decrypted anymore.
        private const val MASTER_KEY_ALIAS = "ZSM_MASTER_KEY"
        private const val TAG_LENGTH_BITS = 128

        /**
         * Master key for encrypting stored data (internal use only)
         */
        @JvmStatic
        protected fun getMasterKey(): SecretKey {
            // The key is looked up on every call with no caching, so each store or retrieve call
            // reads the keystore.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)

            // Check if master key already exists
            if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                // Generate new master key
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)

                val spec = KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()

                keyGenerator.init(spec)
                keyGenerator.generateKey()
            }

            // Return the master key from the keystore
            val entry = keyStore.getEntry(MASTER_KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return entry.secretKey
        }

        /**
         * Create a KeystoreSecretStorage instance
         */
        @JvmStatic
        fun create(context: Context): KeystoreSecretStorage {
            return KeystoreSecretStorage(context, false)
        }

        /**
         * Checks whether the code runs in a test environment
         */
        @JvmStatic
        fun isTestEnvironment(): Boolean {
            // Simple detection for test environment
            return System.getProperty("zsm.testing.mode") == "true" ||
                   System.getProperty("robolectric.offline") == "true"
        }
    }

    /**
     * Stores a secret key securely
     */
    open fun storeKey(alias: String, keyData: ByteArray): Boolean {
        return try {
            // Get the master key for encryption
            val masterKey = getMasterKey()

            // Create cipher for encryption
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The keystore generates a random IV, which is why it is read from the cipher after
            // init and not supplied here.
            cipher.init(Cipher.ENCRYPT_MODE, masterKey)

            // Encrypt the key data
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(keyData)

            // Combine IV and encrypted data for storage
            val combinedData = ByteBuffer.allocate(4 + iv.size + encryptedData.size)
                .putInt(iv.size)
                .put(iv)
                .put(encryptedData)
                .array()

            val encodedData = Base64.encodeToString(combinedData, Base64.NO_WRAP)

            // Store encrypted data in shared preferences
            securePrefs.edit().putString(alias, encodedData).apply()
            // Every exception, including keystore failures, is reported only as false.
            true
        } catch (e: Exception) {
            ZSMLogger.log("Error storing key: ${e.message}")
            false
        }
    }

    /**
     * Retrieves a secret key securely
     */
    open fun retrieveKey(alias: String): ByteArray? {
        return try {
            // Get encoded data from shared preferences
            val encodedData = securePrefs.getString(alias, null) ?: return null

            // Decode the combined data
            val combinedData = Base64.decode(encodedData, Base64.NO_WRAP)
            val buffer = ByteBuffer.wrap(combinedData)

            // Extract IV
            val ivSize = buffer.int
            // The length is read from the stored data; a corrupt value throws an exception, which
            // the catch below turns into null.
            val iv = ByteArray(ivSize)
            buffer.get(iv)

            // Extract encrypted data
            val encryptedData = ByteArray(buffer.remaining())
            buffer.get(encryptedData)

            // Get the master key for decryption
            val masterKey = getMasterKey()

            // Create cipher for decryption
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match the 128-bit tag written during storeKey, otherwise
            // authentication fails.
            val spec = GCMParameterSpec(TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, masterKey, spec)

            // Decrypt the data
            cipher.doFinal(encryptedData)
        } catch (e: Exception) {
            ZSMLogger.log("Error retrieving key: ${e.message}")
            // A missing alias, corrupt data or the wrong key all give null, so callers cannot tell
            // these cases apart.
            null
        }
    }

    /**
     * Deletes a secret key
     */
    open fun deleteKey(alias: String): Boolean {
        return try {
            securePrefs.edit().remove(alias).apply()
            true
        } catch (e: Exception) {
            ZSMLogger.log("Error deleting key: ${e.message}")
            false
        }
    }

    /**
     * Checks if a key exists
     */
    open fun keyExists(alias: String): Boolean {
        // Only checks that the entry exists in preferences; the stored value may still fail to
        // decrypt.
        return securePrefs.contains(alias)
    }
    
    /**
     * Deprecated alias for keyExists
     */
    @Deprecated("Use keyExists instead", ReplaceWith("keyExists(alias)"))
    open fun containsKey(alias: String): Boolean {
        return keyExists(alias)
    }
}
