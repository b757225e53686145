package com.jaldetra.zsm.core

import android.content.Context
import java.util.UUID

/**
 * Base class for storage implementations.
 *
 * The storage identifier is exposed as a UUID on this base class.
 */
abstract class StorageBase {

    abstract val storageIdentifier: UUID
    abstract val credentials: CredentialsInfo

    /** Serialized keyset. */
    abstract var keyset: ByteArray?

    /** Serialized WebAuthn session state. */
    abstract var webauthnState: ByteArray?

    /** Serialized WebAuthn credential. */
    abstract var webauthnCredential: ByteArray?

    /** The provisioned identity identifier. */
    abstract var identityId: String?

    abstract fun clearCredentials()

    abstract fun reset()

    /**
     * Perform a factory reset, clearing all keys and data.
     */
    abstract fun factoryReset()

    /**
     * Companion members are static and cannot be overridden; implementations expose their own
     * entry points, which the factory calls directly.
     */
    companion object {
        /**
         * Check if a storage instance has a cryptographic key for the identifier.
         */
        @JvmStatic
        fun hasCryptographicKey(context: Context, identifier: UUID): Boolean {
            // The base always answers false, whatever the identifier.
            return false
        }

        @JvmStatic
        fun get(zsm: ZSMClientBase, identifier: UUID, completion: (StorageBase, ZSMError?) -> Unit) {
            // Calling get on the base always throws; use the factory or a concrete storage type
            // instead.
            throw NotImplementedError("Subclasses must implement this method")
        }
    }
}
