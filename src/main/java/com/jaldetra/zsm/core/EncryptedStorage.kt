/*
 * Keeps secrets for one storage identifier in a keystore-backed secret store, each under an alias
 * prefixed by that identifier. The installation ID and its origin flag are not prefixed, so all
 * identifiers share them. Properties read and write through KeystoreSecretStorage on each access,
 * so nothing is cached in memory. The installation ID is created on first read. credentials
 * combines it with config values and a signing public key that is generated on demand. reset and
 * factoryReset delete entries in an order that makes the installation ID regenerate.
 */
package com.jaldetra.zsm.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.jaldetra.zsm.utils.KeystoreHelper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import com.jaldetra.zsm.utils.toUUID
import java.security.PublicKey
import java.util.UUID
import kotlin.jvm.JvmStatic

/// Bridge to Keystore.
class EncryptedStorage(
    val zsm: ZSMClientBase,
    override val storageIdentifier: UUID
) : StorageBase() {

    private val _application = zsm.context.applicationContext as Application
    private val _keystore = KeystoreSecretStorage(_application)

    internal val enclaveSigningKeyAlias: String = enclaveSigningKeyAlias(storageIdentifier)
    private val hasKeysetAlias: String = hasKeysetAlias(storageIdentifier)
    private val keysetAlias: String
        get() = "$storageIdentifier.keyset"
    private val webauthnStateAlias: String
        get() = "$storageIdentifier.webauthnState"
    private val webauthnCredentialAlias: String
        get() = "$storageIdentifier.webauthnCredential"
    private val identityIdAlias: String
        get() = "$storageIdentifier.identityId"
    /**
     * Kept in the "ZSM" shared preferences rather than the keystore; once true, it records that an
     * installation ID was already derived from the fixed "android_id" seed, so later generations
     * use random UUIDs.
     */
    private var usedAndroidIdBasedInstallationId: Boolean
        get() = getSharedPreferences(_application).getBoolean(installationIdFromAndroidIdKeyAlias, false)
        set(value) = getSharedPreferences(_application).edit().putBoolean(installationIdFromAndroidIdKeyAlias, value).apply()

    var installationId: UUID
        get() {
            // The stored bytes are the UUID's string form, as written by the setter below.
            val storedId = _keystore.retrieveKey(installationIdKeyAlias)
            if (storedId != null) {
                return UUID.fromString(String(storedId))
            } else {
                val newId: UUID
                // Only the first generation for an install, or the first after factoryReset clears
                // the flag, takes the seeded branch; after a plain reset the flag is still true,
                // so a random UUID is produced.
                if (usedAndroidIdBasedInstallationId) {
                    log("Generating random installation ID")
                    newId = UUID.randomUUID()
                } else {
                    log("Generating Android ID based installation ID")
                    usedAndroidIdBasedInstallationId = true
                    newId = "android_id".toUUID()
                }
                // Assigning through the setter persists the new ID, so the next read returns it
                // instead of generating another.
                installationId = newId
                return newId
            }
        }
        set(value) {
            _keystore.storeKey(installationIdKeyAlias, value.toString().toByteArray())
        }

    override var identityId: String?
        get() {
            // A non-blank configured ID overrides the stored one and is written to the keystore
            // whenever the stored value is missing or differs, so a later read with a blank config
            // still returns it.
            val configIdentityId = zsm.config.identityId
            if (!configIdentityId.isNullOrBlank()) {
                if (_keystore.retrieveKey(identityIdAlias) == null || String(_keystore.retrieveKey(identityIdAlias) ?: byteArrayOf()) != configIdentityId) {
                    _keystore.storeKey(identityIdAlias, configIdentityId.toByteArray())
                }
                return configIdentityId
            } else {
                val storedId = _keystore.retrieveKey(identityIdAlias)
                return storedId?.let { String(it) }
            }
        }
        set(value) {
            if (value == null) {
                _keystore.deleteKey(identityIdAlias)
            } else {
                _keystore.storeKey(identityIdAlias, value.toByteArray())
            }
        }

    override var keyset: ByteArray?
        get() = _keystore.retrieveKey(keysetAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(keysetAlias)
            } else {
                _keystore.storeKey(keysetAlias, value)
            }
            // The presence flag lives under its own alias so hasCryptographicKey can answer from
            // just a Context and identifier, without building this class.
            setHasCryptographicKey(_application, storageIdentifier, value != null)
        }

    override var webauthnState: ByteArray?
        get() = _keystore.retrieveKey(webauthnStateAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnStateAlias)
            } else {
                _keystore.storeKey(webauthnStateAlias, value)
            }
        }

    override var webauthnCredential: ByteArray?
        get() = _keystore.retrieveKey(webauthnCredentialAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnCredentialAlias)
            } else {
                _keystore.storeKey(webauthnCredentialAlias, value)
            }
        }

    private val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.DEVICE} (${Build.MODEL})"

    private val publicKey: PublicKey?
        get() {
            // A missing key pair is generated once and read back after a 200 ms pause; if it is
            // still absent the getter returns null, which publicKeyBytes turns into a ZSMError.
            var pubKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)
            if (pubKey == null) {
                log("Public key not found. Generating a new key pair for alias: $enclaveSigningKeyAlias")
                KeystoreHelper.generateKeyPair(enclaveSigningKeyAlias)
                Thread.sleep(200)
                pubKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)
                log("Public key bytes: ${pubKey?.encoded?.toHex()}")
                if (pubKey == null) {
                    log("Failed to generate or retrieve public key after regeneration.")
                    return null
                }
            }
            return pubKey
        }

    private val publicKeyBytes: ByteArray
        get() = publicKey?.encoded ?: throw ZSMError("Unable to generate or retrieve public key", null)

    /**
     * Each access re-reads installationId and identityId and may generate the signing key pair, so
     * it can throw ZSMError through publicKeyBytes.
     */
    override val credentials: CredentialsInfo
        get() = CredentialsInfo(
            installationId.toString(),
            deviceName,
            zsm.config.consumerId,
            zsm.config.applicationId,
            zsm.config.applicationEnvironment,
            publicKeyBytes,
            identityId
        )

    override fun reset() {
        clearCredentials()
        KeystoreHelper.deleteKeyPair(enclaveSigningKeyAlias)
        _keystore.deleteKey(keysetAlias)
        _keystore.deleteKey(hasKeysetAlias)
        _keystore.deleteKey(installationIdKeyAlias)
        // Reading the property right after deleting its entry regenerates and stores a fresh ID,
        // and because the seed flag stays set, that ID is random.
        val newInstallationId = installationId
        log("Generating new installation ID: $newInstallationId")
    }

    /**
     * After reset, the regenerated installation ID is deleted again and the flag removed, so the
     * next installationId read takes the seeded path again; the identity ID is also dropped.
     */
    override fun factoryReset() {
        reset()
        _keystore.deleteKey(installationIdKeyAlias)
        _keystore.deleteKey(identityIdAlias)
        getSharedPreferences(_application).edit().remove(installationIdFromAndroidIdKeyAlias).apply()
    }

    override fun clearCredentials() {
        _keystore.deleteKey(webauthnStateAlias)
        _keystore.deleteKey(webauthnCredentialAlias)
    }

    companion object EncryptedStatic {
        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)
        }

        private val installationIdKeyAlias: String
            get() = "installationID"

        private val installationIdFromAndroidIdKeyAlias: String
            get() = "$installationIdKeyAlias.fromAndroidId"

        private fun hasKeysetAlias(identifier: UUID): String {
            return "$identifier.hasKeyset"
        }

        internal fun enclaveSigningKeyAlias(identifier: UUID): String {
            return "$identifier.signingKey"
        }

        @JvmStatic
        fun get(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (EncryptedStorage, ZSMError?) -> Unit
        ) {
            // Completes synchronously on the caller's thread with a new instance and a null error.
            completion(EncryptedStorage(zsm, identifier), null)
        }

        @JvmStatic
        fun getAsBase(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (StorageBase, ZSMError?) -> Unit
        ) {
            get(zsm, identifier) { storage, error ->
                completion(storage, error)
            }
        }

        @JvmStatic
        fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
            // Each call builds its own KeystoreSecretStorage from the given context and checks
            // only whether the flag exists, not its value.
            val keystore = KeystoreSecretStorage(context)
            return keystore.keyExists(hasKeysetAlias(identifier))
        }

        fun setHasCryptographicKey(context: Context, identifier: UUID, value: Boolean) {
            val keystore = KeystoreSecretStorage(context)
            if (value) {
                keystore.storeKey(hasKeysetAlias(identifier), byteArrayOf(1))
            } else {
                keystore.deleteKey(hasKeysetAlias(identifier))
            }
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the result is twice
 * as long as the array.
 */
fun ByteArray.toHex(): String {
    return this.joinToString("") { "%02x".format(it) }
}
