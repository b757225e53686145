package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences

import com.jaldetra.zsm.core.ZSMLogger

/**
 * Maps userId → identityId, persisted in SharedPreferences.
 */
internal object IdentityMapper {
    /**
     * Kept apart from CredentialMapper's file, so each clearAllMappings wipes only its own
     * mappings.
     */
    private const val PREFS_NAME = "identity_mapper"
    private const val PREFIX = "identity_id_"
    
    /**
     * Stores the mapping of userId to identityId
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier
     * @param identityId The identity identifier
     */
    fun storeIdentityId(context: Context, userId: String, identityId: String) {
        // Blank input is refused so no key made of PREFIX alone is stored.
        if (userId.isBlank() || identityId.isBlank()) {
            ZSMLogger.log("Cannot store empty userId or identityId")
            return
        }
        val prefs = getPreferences(context)
        // apply() changes the in-memory copy immediately and persists in the background, so a
        // following getIdentityId returns it. A repeat store for a userId replaces the old value.
        prefs.edit().putString(PREFIX + userId, identityId).apply()
        ZSMLogger.log("Stored identity ID $identityId for user ID $userId")
    }
    
    /**
     * Retrieves the identityId for a given userId
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier
     * @return The identityId if found, null otherwise
     */
    fun getIdentityId(context: Context, userId: String): String? {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot lookup identity for empty userId")
            return null
        }
        
        val prefs = getPreferences(context)
        // Returns null both when the key is absent and after it was removed.
        val identityId = prefs.getString(PREFIX + userId, null)
        if (identityId != null) {
            ZSMLogger.log("Retrieved identity ID $identityId for user ID $userId")
        } else {
            ZSMLogger.log("No identity ID found for user ID $userId")
        }
        return identityId
    }
    
    /**
     * Removes the identity mapping for a userId.
     * 
     * @param context Android context for SharedPreferences access
     * @param userId The user's unique identifier to remove
     */
    fun removeIdentityId(context: Context, userId: String) {
        if (userId.isBlank()) {
            ZSMLogger.log("Cannot remove identity for empty userId")
            return
        }
        
        val prefs = getPreferences(context)
        prefs.edit().remove(PREFIX + userId).apply()
        ZSMLogger.log("Removed identity ID for user ID $userId")
    }
    
    /**
     * Clears all identity ID mappings.
     * 
     * @param context Android context for SharedPreferences access
     */
    fun clearAllMappings(context: Context) {
        val prefs = getPreferences(context)
        // clear() drops every entry in this file, not just the PREFIX keys.
        prefs.edit().clear().apply()
        ZSMLogger.log("Cleared all identity ID mappings")
    }
    
    /**
     * MODE_PRIVATE restricts the file to this app's uid.
     */
    private fun getPreferences(context: Context): SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
