package com.jaldetra.zsm.core

import android.content.Context
import android.os.Build
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory storage implementation
 * Does not persist data between app sessions
 */
class MemoryStorage private constructor(
    val zsm: ZSMClientBase,
    override val storageIdentifier: UUID,
) :
    StorageBase() {
    companion object {
        /**
         * One instance per identifier is shared across the process until factoryReset removes it.
         */
        private val instances = ConcurrentHashMap<UUID, MemoryStorage>()
        /**
         * Get or create a MemoryStorage instance for the specified identifier
         * @param zsm Client whose configuration the storage uses
         * @param identifier Unique identifier for the storage scope
         * @param completion Callback to receive the MemoryStorage instance or error
         */
        @JvmStatic
        fun get(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (MemoryStorage, ZSMError?) -> Unit,
        ) {
            // computeIfAbsent makes concurrent callers with the same identifier receive the same
            // instance. A later call with a different zsm keeps the first client's configuration.
            val storage = instances.computeIfAbsent(identifier) {
                MemoryStorage(zsm, identifier)
            }
            completion(storage, null)
        }

        /**
         * Get storage with StorageBase return type
         * @param zsm Client whose configuration the storage uses
         * @param identifier Unique identifier for the storage scope
         * @param completion Callback to receive the StorageBase instance or error
         */
        @JvmStatic
        fun getAsBase(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (StorageBase, ZSMError?) -> Unit,
        ) {
            get(zsm, identifier) { storage, error ->
                completion(storage, error)
            }
        }

        /**
         * Check if a keyset is stored for the specified identifier
         * 
         * @param context Android application context
         * @param identifier Unique identifier for the storage scope
         * @return true if an instance exists for the identifier and holds a keyset
         */
        @JvmStatic
        fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
            if (instances.containsKey(identifier)) {
                // The instance must already exist. This check never creates storage, so it returns
                // false before the first get for that identifier.
                return instances[identifier]?.retrieve(instances[identifier]!!.KEYSET_KEY) != null
            }
            return false
        }
    }

    // In-memory storage map
    private val storage = ConcurrentHashMap<String, ByteArray>()
    /**
     * Unique installation identifier
     */
    private val installationId: UUID = UUID.randomUUID()

    /**
     * The instance's public-key
     */
    private val publicKey: ByteArray

    /**
     * The key pair is generated once per instance. Only the encoded public half is kept, and the
     * private key is dropped when init ends.
     */
    init {
        // Initialize a key pair for this instance
        val keyPairGenerator = java.security.KeyPairGenerator.getInstance("EC")
        // 256 selects a 256-bit elliptic curve key.
        keyPairGenerator.initialize(256, SecureRandom())
        val keyPair = keyPairGenerator.generateKeyPair()
        publicKey = keyPair.public.encoded
    }

    // Storage keys
    private val KEYSET_KEY = "keyset"
    private val WEBAUTHN_STATE_KEY = "webauthnState"
    private val WEBAUTHN_CREDENTIAL_KEY = "webauthnCredential"
    private val IDENTITY_ID_KEY = "identityId"

    private fun store(key: String, data: ByteArray): Boolean {
        // The caller's array is copied, so later changes to it do not change the stored value.
        storage[getStorageKey(key)] = data.clone()
        ZSMLogger.log("MemoryStorage: Stored data for key $key", level = LogLevel.DEBUG)
        return true
    }

    private fun retrieve(key: String): ByteArray? {
        // Callers get a copy and cannot change the stored bytes through the returned array.
        val data = storage[getStorageKey(key)]?.clone()
        ZSMLogger.log("MemoryStorage: Retrieved data for key $key", level = LogLevel.DEBUG)
        return data
    }

    private fun remove(key: String): Boolean {
        val removed = storage.remove(getStorageKey(key)) != null
        ZSMLogger.log("MemoryStorage: Removed data for key $key", level = LogLevel.DEBUG)
        return removed
    }
    /**
     * Entries are prefixed with the storage identifier, so a key of "keyset" under identifier U is
     * stored as "U_keyset".
     */
    private fun getStorageKey(key: String): String{
        return "${storageIdentifier}_${key}"
    }

    // Keyset
    override var keyset: ByteArray?
        get() = retrieve(KEYSET_KEY)
        set(value) {
            if (value == null) remove(KEYSET_KEY) else store(KEYSET_KEY, value)
        }

    // Webauthn State
    override var webauthnState: ByteArray?
        get() = retrieve(WEBAUTHN_STATE_KEY)
        set(value) {
            if (value == null) remove(WEBAUTHN_STATE_KEY) else store(WEBAUTHN_STATE_KEY, value)
        }

    // Webauthn Credential
    override var webauthnCredential: ByteArray?
        get() = retrieve(WEBAUTHN_CREDENTIAL_KEY)
        set(value) {
            if (value == null) remove(WEBAUTHN_CREDENTIAL_KEY) else store(WEBAUTHN_CREDENTIAL_KEY, value)
        }

    override var identityId: String?
        get() {
            // A non-blank configured identityId always wins, and the stored value is overwritten
            // to match it. A null or blank config value falls back to storage.
            val configIdentityId = zsm.config.identityId
            // Check if the config has a identityId first (highest priority)
            if (!configIdentityId.isNullOrBlank()) {
                // If config has a identityId but our storage has a different one, update storage
                val storedIdentityId = retrieve(IDENTITY_ID_KEY)?.toString(Charsets.UTF_8)
                if (storedIdentityId != configIdentityId) {
                    // This calls the setter, which stores the config value as UTF-8 bytes.
                    identityId = configIdentityId
                }
                return configIdentityId
            }

            // Fall back to stored value
            return retrieve(IDENTITY_ID_KEY)?.toString(Charsets.UTF_8)
        }
        set(value) {
            if (value == null) remove(IDENTITY_ID_KEY)
            else store(IDENTITY_ID_KEY, value.toByteArray(Charsets.UTF_8))
        }

    /**
     * installationId is random per instance, so it changes after factoryReset or a process
     * restart.
     */
    override val credentials: CredentialsInfo
        get() =
            CredentialsInfo(
                installationId = installationId.toString(),
                description = "${Build.MANUFACTURER} ${Build.MODEL} (Memory)",
                consumerId = zsm.config.consumerId,
                applicationId = zsm.config.applicationId,
                environment = zsm.config.applicationEnvironment,
                publicKey = publicKey,
                identityId = identityId,
            )

    /**
     * Only the webauthn entries are removed. The keyset and identityId remain.
     */
    override fun clearCredentials() {
        remove(WEBAUTHN_STATE_KEY)
        remove(WEBAUTHN_CREDENTIAL_KEY)
        ZSMLogger.log("MemoryStorage: Cleared credentials", level = LogLevel.INFO)
    }

    /**
     * The instance stays registered, so later get calls return this same emptied instance.
     */
    override fun reset() {
        storage.clear()
        ZSMLogger.log("MemoryStorage: Reset storage", level = LogLevel.INFO)
    }

    override fun factoryReset() {
        // Data is cleared before unregistering, so a holder of the old reference sees no stale
        // data. The next get creates a new instance with a new key pair and installationId.
        reset()
        instances.remove(storageIdentifier)
        ZSMLogger.log("MemoryStorage: Factory reset completed, removed from instances map", level = LogLevel.INFO)
    }
}
