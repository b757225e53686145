package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences

import com.jaldetra.zsm.core.ZSMLogger

/**
 * Maps userId → credentialId, persisted in SharedPreferences.
 */
internal object CredentialMapper {
    /**
     * Uses a separate file from IdentityMapper's, so clearAllMappings here leaves the identity
     * mappings intact.
     */
    private const val PREFS_NAME = "credential_mapper"
    private const val PREFIX = "credential_id_"
    
    /**
     * Stores the mapping of userId to credentialId
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier
     * @param credentialId The credential identifier
     */
    fun storeCredentialId(context: Context, userId: String, credentialId: String) {
        // Rejecting blank values keeps a bare PREFIX key from ever being written.
        if (userId.isBlank() || credentialId.isBlank()) {
            ZSMLogger.log("Cannot store empty userId or credentialId")
            return
        }
        val prefs = getPreferences(context)
        // apply() updates memory at once and writes to disk asynchronously, so a following
        // getCredentialId sees the value. Storing again for the same userId overwrites it.
        prefs.edit().putString(PREFIX + userId, credentialId).apply()
        ZSMLogger.log("Stored credential ID $credentialId for user ID $userId")
    }
    
    /**
     * Retrieves the credentialId for a given userId
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier
     * @return The credentialId if found, null otherwise
     */
    fun getCredentialId(context: Context, userId: String): String? {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot lookup credential for empty userId")
            return null
        }
        
        val prefs = getPreferences(context)
        // The null default lets a missing mapping be told apart from a stored one.
        val credentialId = prefs.getString(PREFIX + userId, null)
        if (credentialId != null) {
            ZSMLogger.log("Retrieved credential ID $credentialId for user ID $userId")
        } else {
            ZSMLogger.log("No credential ID found for user ID $userId")
        }
        return credentialId
    }
    
    /**
     * Removes the credential mapping for a userId.
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier to remove
     */
    fun removeCredentialId(context: Context, userId: String) {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot remove credential for empty userId")
            return
        }
        
        val prefs = getPreferences(context)
        prefs.edit().remove(PREFIX + userId).apply()
        ZSMLogger.log("Removed credential ID for user ID $userId")
    }
    
    /**
     * Clears all credential ID mappings.
     * 
     * @param context Android context for SharedPreferences access
     */
    fun clearAllMappings(context: Context) {
        val prefs = getPreferences(context)
        // Removes every key in this preferences file, not only the PREFIX ones.
        prefs.edit().clear().apply()
        ZSMLogger.log("Cleared all credential ID mappings")
    }
    
    /**
     * MODE_PRIVATE limits the file to this app's uid.
     */
    private fun getPreferences(context: Context): SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
