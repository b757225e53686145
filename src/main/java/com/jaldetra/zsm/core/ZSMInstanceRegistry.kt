package com.jaldetra.zsm.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Instance registry for managing multiple ZSM client instances.
 */
object ZSMInstanceRegistry {
    // Registry to hold client instances by installation ID
    private val clientRegistry = ConcurrentHashMap<String, ZSMClientBase>()

    /**
     * Register a client instance for a specific installation ID.
     */
    @JvmStatic
    fun registerClient(
        client: ZSMClientBase,
        installationId: String,
    ) {
        // Blank IDs are logged and dropped rather than thrown, so the caller gets no sign the
        // client was not stored.
        if (installationId.isBlank()) {
            ZSMLogger.log("Invalid installation ID for registration: '$installationId'", level = LogLevel.ERROR)
            return
        }
        // A second registration under the same ID replaces the earlier client without notice.
        clientRegistry[installationId] = client
        ZSMLogger.log("Registered ZSMClient for installation ID: $installationId", level = LogLevel.DEBUG)
    }

    /**
     * Unregister a client instance for a specific installation ID.
     */
    @JvmStatic
    fun unregisterClient(installationId: String) {
        if (installationId.isBlank()) return
        // Removal is exact-case only, so a client found through the case-insensitive fallback is
        // not removed by the differently cased ID.
        clientRegistry.remove(installationId)
        ZSMLogger.log("Unregistered client for installation ID: $installationId")
    }

    /**
     * Get a client instance for specific credentials.
     */
    @JvmStatic
    fun getClientForCredentials(credentialsInfo: CredentialsInfo): ZSMClientBase? {
        return getClientForInstallationId(credentialsInfo.installationId)
    }

    /**
     * Get a client instance for a specific installation ID with case-insensitive fallback.
     */
    @JvmStatic
    fun getClientForInstallationId(installationId: String): ZSMClientBase? {
        if (installationId.isBlank()) return null
        
        // First try exact match
        var client = clientRegistry[installationId]
        
        // The fallback scans every entry; if several keys differ only in case, whichever the map
        // iterates first wins.
        if (client == null) {
            // Try case-insensitive match as fallback
            val matchingEntry = clientRegistry.entries.find { it.key.equals(installationId, ignoreCase = true) }
            if (matchingEntry != null) {
                ZSMLogger.log("Found client using case-insensitive match: $installationId -> ${matchingEntry.key}")
                client = matchingEntry.value
            }
        }
        
        if (client == null) {
            ZSMLogger.log("No client found for installation ID: $installationId", level = LogLevel.ERROR)
            // Lists every registered key at debug level to show near-misses such as a differing
            // case or whitespace.
            ZSMLogger.log("Available keys: ${clientRegistry.keys.toList()}", level = LogLevel.DEBUG)
            ZSMLogger.log("Registry has ${clientRegistry.size} clients", level = LogLevel.DEBUG)
        }
        
        return client
    }

    /**
     * Get the count of registered clients.
     */
    @JvmStatic
    fun getRegisteredClientCount(): Int = clientRegistry.size

    /**
     * Clear all registered clients.
     */
    @JvmStatic
    fun clearAllClients() {
        clientRegistry.clear()
        ZSMLogger.log("Cleared all registered clients")
    }
}
