package com.jaldetra.zsm.core

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/**
 * Factory for creating secure storage instances.
 * Uses EncryptedStorage when available, otherwise MemoryStorage.
 */
object SecureStorageFactory {

    /**
     * Override for encrypted storage usage. If null, auto-detect based on device capabilities.
     */
    @set:JvmStatic
    var forceEncryptedStorage: Boolean? = null

    /**
     * When true, fall back to in-memory storage if hardware-backed keystore is unavailable.
     */
    @set:JvmStatic
    var requireHardwareBackedKeystore: Boolean = false

    /**
     * Check if encrypted storage should be used based on device capabilities.
     */
    @JvmStatic
    val useEncryptedStorage: Boolean
        get() {
            // If explicitly forced, honor that setting
            forceEncryptedStorage?.let { return it }

            // Availability is probed again on every read, so each check generates and deletes a
            // probe key in AndroidKeyStore and may give a different answer between calls.
            val available = isEncryptedStorageAvailable()

            // If hardware-backed keystore is required but unavailable, fall back to
            // in-memory storage.
            if (requireHardwareBackedKeystore && !available) {
                // When a hardware-backed keystore is required but the probe fails, this logs a
                // warning and reports false so callers use in-memory storage.
                ZSMLogger.log(arrayOf("Hardware-backed keystore required but not available, falling back to in-memory storage"), LogLevel.WARN)
                return false
            }

            return available
        }

    /**
     * Check if encrypted storage is available on this device.
     */
    @JvmStatic
    private fun isEncryptedStorageAvailable(): Boolean {
        try {
            // Check if AndroidKeyStore is available
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // Loading with a null parameter initialises the AndroidKeyStore provider; any
            // exception here ends up in the outer catch and yields false.
            keyStore.load(null)

            // Check for hardware-backed keystore (StrongBox preferred)
            val hasStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            // KeyGenParameterSpec and Android keystore AES keys need API 23, so older devices
            // report false before any key generation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ZSMLogger.log(arrayOf("Android API level is below M (23), secure storage not available"), LogLevel.WARN)
                return false
            }
            
            // Validate that we can actually create a hardware-backed key
            try {
                // Throws if the provider cannot supply AES; the middle catch logs this and returns
                // false.
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val builder = KeyGenParameterSpec.Builder(
                    "com.jaldetra.zsm.test.key",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setKeySize(256)

                // StrongBox is only requested on API 28 and later, where setIsStrongBoxBacked
                // exists.
                if (hasStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(true)
                }

                try {
                    // The first attempt uses StrongBox when requested; success removes the
                    // fixed-alias probe key so no test key stays behind.
                    keyGenerator.init(builder.build())
                    val outsideHardware = requireHardwareBackedKeystore && !isInsideSecureHardware(keyGenerator.generateKey())
                    // Clean up test key
                    keyStore.deleteEntry("com.jaldetra.zsm.test.key")
                    if (outsideHardware) return false
                    ZSMLogger.log(arrayOf("KeyStore encryption is available"), LogLevel.INFO)
                    ZSMLogger.log(arrayOf("Hardware-backed encryption appears to be available"), LogLevel.INFO)
                    return true
                } catch (e: Exception) {
                    // If StrongBox asked for but failed, try without
                    if (hasStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ZSMLogger.log(arrayOf("StrongBox unavailable: ${e.message}"), LogLevel.DEBUG)
                        try {
                            // The retry reuses the same builder and generator with StrongBox
                            // turned off, so devices with a TEE but no StrongBox still report
                            // true.
                            builder.setIsStrongBoxBacked(false)
                            keyGenerator.init(builder.build())
                            val outsideHardware = requireHardwareBackedKeystore && !isInsideSecureHardware(keyGenerator.generateKey())
                            keyStore.deleteEntry("com.jaldetra.zsm.test.key")
                            if (outsideHardware) return false
                            ZSMLogger.log(arrayOf("KeyStore encryption is available, but StrongBox is not"), LogLevel.INFO)
                            ZSMLogger.log(arrayOf("Hardware-backed encryption appears to be available"), LogLevel.INFO)
                            return true
                        } catch (e2: Exception) {
                            ZSMLogger.log(arrayOf("Failed to create hardware-backed key: ${e2.message}"), LogLevel.WARN)
                        }
                    } else {
                        ZSMLogger.log(arrayOf("Failed to create hardware-backed key: ${e.message}"), LogLevel.WARN)
                    }
                    // Reached when the StrongBox retry also fails, or when the single
                    // non-StrongBox attempt fails.
                    return false
                }
            } catch (e: Exception) {
                ZSMLogger.log(arrayOf("KeyGenerator unavailable: ${e.message}"), LogLevel.WARN)
                return false
            }
        } catch (e: Exception) {
            ZSMLogger.log(arrayOf("AndroidKeyStore unavailable: ${e.message}"), LogLevel.WARN)
            return false
        }
    }

    /** Whether the keystore keeps [key] inside secure hardware (a TEE or StrongBox). */
    @Suppress("DEPRECATION")
    private fun isInsideSecureHardware(key: SecretKey): Boolean =
        (SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java) as KeyInfo).isInsideSecureHardware

    /**
     * Get a storage instance for the issuer context.
     */
    @JvmStatic
    fun getStorage(zsm: ZSMClientBase, identifier: UUID, completion: (StorageBase, ZSMError?) -> Unit) {
        // The backend is chosen at call time, so changing either override between calls can send
        // the same identifier to a different storage type.
        if (useEncryptedStorage) {
            EncryptedStorage.getAsBase(zsm, identifier) { storage, error ->
                completion(storage, error)
            }
        } else {
            MemoryStorage.getAsBase(zsm, identifier) { storage, error ->
                completion(storage, error)
            }
        }
    }

    /**
     * Check if a storage instance has a cryptographic key for the identifier.
     */
    @JvmStatic
    fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
        // Uses the same selection as getStorage; if the flags change, this may look in a different
        // backend than the one that stored the key.
        return if (useEncryptedStorage) {
            EncryptedStorage.hasCryptographicKey(context, identifier)
        } else {
            MemoryStorage.hasCryptographicKey(context, identifier)
        }
    }
    
    /**
     * Perform a factory reset on the storage for the identifier.
     */
    @JvmStatic  
    fun factoryReset(zsm: ZSMClientBase, identifier: UUID, completion: (Boolean, ZSMError?) -> Unit) {
        // Storage errors are reported as false with that error, and factoryReset is not attempted.
        getStorage(zsm, identifier) { storage, error ->
            if (error != null) {
                completion(false, error)
                return@getStorage
            }
            
            try {
                // Exceptions are turned into a ZSMError, so completion is called exactly once on
                // every path.
                storage.factoryReset()
            } catch (e: Exception) {
                completion(false, ZSMError("Failed to perform factory reset: ${e.message}"))
                return@getStorage
            }
            completion(true, null)
        }
    }
}
