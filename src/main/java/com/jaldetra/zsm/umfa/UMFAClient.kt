package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.ZSMBooleanCallback
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.fido2.MPCNetworkClient
import com.jaldetra.zsm.utils.CredentialMapper
import com.jaldetra.zsm.utils.IdentityMapper
import java.util.UUID
import org.json.JSONObject

/**
 * UMFA Client
 * 
 * This client provides WebAuthn-based authentication using FIDO2 credentials.
 *
 * If multiple users exist for the device, the getClient() function ensures the correct user is being used.
 * 
 */
class UMFAClient : ZSMClientBase {

    internal val relyingParty: RelyingParty
    private var fido2Client: FIDO2Client? = null
    private val mpcNetworkClient: MPCNetworkClient?

    companion object {
        // JvmField exposes this as a plain static field, so Java callers read
        // UMFAClient.versionString without going through Companion.
        @JvmField
        val versionString = "${UMFAClient::class.simpleName} 2.4.4"
    }

    /**
     * Constructor that validates the configuration and creates the RelyingParty from it
     */
    constructor(context: Context, config: ZSMConfig, mpcNetworkClient: MPCNetworkClient? = null) : this(
        context, 
        config, 
        RelyingParty(
            host = config.authenticationHost ?: throw IllegalStateException("Missing authenticationHost"),
            apiKey = config.apiKey ?: throw IllegalStateException("Missing apiKey"),
            applicationId = config.applicationId,
            context = context
        ),
        mpcNetworkClient
    )

    /**
     * Primary constructor with RelyingParty dependency injection
     * @param context Android context
     * @param config Configuration for the UMFA client
     * @param relyingParty Pre-configured RelyingParty instance
     * @param mpcNetworkClient Optional MPC network client
     */
    constructor(context: Context, config: ZSMConfig, relyingParty: RelyingParty, mpcNetworkClient: MPCNetworkClient? = null) : super(context, config) {
        this.relyingParty = relyingParty
        this.mpcNetworkClient = mpcNetworkClient
        // This first client is built from the config as passed in. getClient keeps reusing it
        // until a user switch nulls it out.
        this.fido2Client = FIDO2Client(context, config, mpcNetworkClient)
    }

    /**
     * Retrieves or creates FIDO2Client for the given user ID
     * 
     * Manages user context switching.
     * 
     * @param userId The user identifier
     * @return FIDO2Client instance configured for the user
     */
    private fun getClient(userId: String): FIDO2Client {
        // The RelyingParty's userIdentifier is the only record of which user is active. Comparing
        // against it decides whether the cached identity and FIDO2 client can be kept.
        val userChanged = userId != relyingParty.userIdentifier
        if (userChanged) {
            // Preserve credential ID for same user
            val existingCredentialId = relyingParty.credentialID
            val previousUserId = relyingParty.userIdentifier
            
            // Clear cached identity before switching users
            relyingParty.unbind()
            // Dropping the client forces the null check below to build a new FIDO2Client. That new
            // client picks up the consumer_id chosen for the new user.
            fido2Client = null
            
            // Update the user ID - RelyingParty will load appropriate identity from storage
            relyingParty.userIdentifier = userId
            
            // Restore credential ID only for same user
            if (existingCredentialId != null && previousUserId == userId) {
                relyingParty.credentialID = existingCredentialId
                ZSMLogger.log("Restored credential ID for same user: $existingCredentialId")
            }
            
            ZSMLogger.log("Switched to user: $userId, identity_id will be loaded from storage")
        } else {
            relyingParty.userIdentifier = userId
        }
        
        // Ensure consumer_id is set correctly for MPC operations
        val consumerIdForMPC = ensureCorrectConsumerIdForMPC(userId)
        // The consumer_id must be written into config before a client is created below, because
        // FIDO2Client takes config at construction. An existing client is not reconfigured here,
        // so callers such as checkEnrollment call configure themselves.
        if (consumerIdForMPC != config.consumerId) {
            config.consumerId = consumerIdForMPC
            ZSMLogger.log("Updated consumer_id for MPC: $consumerIdForMPC")
        }
        
        // This lazily recreates the client after a user switch. Otherwise the same instance is
        // returned on every call for the same user.
        var client = fido2Client
        if (client == null) {
            client = FIDO2Client(context, config, mpcNetworkClient)
        }
        fido2Client = client
        return client
    }
    
    /**
     * Ensure consumer_id is properly set for MPC operations
     * Gets stored identity mapping and sets it as consumer_id for MPC calls
     */
    private fun ensureCorrectConsumerIdForMPC(userId: String): String {
        // Check for stored mapping first
        val storedIdentityId = IdentityMapper.getIdentityId(context, userId)
        // A stored mapping wins over whatever identity is cached in memory. It also overwrites
        // relyingParty.identityID, so later RelyingParty calls use the persisted value.
        if (storedIdentityId != null) {
            ZSMLogger.log("Found stored identity mapping: $userId -> $storedIdentityId")
            relyingParty.identityID = storedIdentityId
            return storedIdentityId
        }
        
        // If no stored mapping, try the cached identity from current session
        val cachedIdentityId = relyingParty.identityID
        // This is reached only when no mapping is stored for this userId. It uses the identity
        // left in memory by the current session, for example right after identity creation but
        // before the mapping is read back.
        if (cachedIdentityId != null) {
            ZSMLogger.log("Using cached identity_id for MPC: $cachedIdentityId")
            return cachedIdentityId
        }
        
        // No mapping found - fall back to the user ID
        ZSMLogger.log("CRITICAL: No identity_id found for user $userId - this suggests identity mapping is not working!")
        ZSMLogger.log("CRITICAL: Temporarily falling back to userId, but this will likely cause 'Identity not found' errors")
        // As a last resort, the raw userId becomes the consumer_id. Callers always get a non-null
        // string back, even when no identity exists.
        return userId
    }

    /**
     * Check if a user is enrolled for UMFA authentication
     * 
     * @param userId Unique identifier for the user
     * @param completion Callback with enrollment status (null result = not enrolled)
     */
    fun checkEnrollment(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // isBlank also rejects whitespace-only IDs, not just empty ones.
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }
        
        // A fresh trace ID per call lets the start and completion log lines of one check be
        // matched up.
        val traceId = UUID.randomUUID().toString()

        ZSMLogger.log("checkEnrollment started TID: $traceId")

        val client = getClient(userId)
        // getClient may have changed config.consumerId, but a reused client still holds the older
        // config. Reconfiguring here keeps the retrieve call aligned with the current user.
        client.configure(config)
        client.webauthnRetrieveWithTraceId(traceId) { result, metadata, error ->
            if (error != null) {
                ZSMLogger.log("checkEnrollment failed TID: $traceId - ${error.message}")
                completion(null, null, error)
            } else if (result != null) {
                // Store the rawID from the result
                val rawID = result["rawId"].toString()
                // The found credential is cached so a later authenticate can skip the
                // CredentialMapper lookup.
                relyingParty.credentialID = rawID
                ZSMLogger.log("checkEnrollment completed TID: $traceId - credential found")
                // On success metadata is an empty map, never null. Callers can tell success from
                // the not-enrolled case by the non-null result.
                completion(result, emptyMap(), null)
            } else {
                ZSMLogger.log("checkEnrollment completed TID: $traceId - no credential found")
                // All three values are null when no credential exists and there was no error.
                // enroll and unenroll both treat a null result as "not enrolled".
                completion(null, null, null)
            }
        }
    }

    /**
     * Check if a user is enrolled for UMFA authentication - callback interface version
     * 
     * @param userId Unique identifier for the user
     * @param callback Callback with result, metadata, and error
     */
    fun checkEnrollment(userId: String, callback: ZSMJSONCallback) {
        checkEnrollment(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Enroll a new user for UMFA authentication
     * 
     * This method first checks if the user is already enrolled, then if not enrolled,
     * creates the identity and then proceeds with WebAuthn credential creation.
     * 
     * @param userId Unique identifier for the user
     * @param completion Callback with enrollment result
     */
    fun enroll(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }
        
        checkEnrollment(userId) { result, metadata, error ->
            if (error != null) {
                completion(null, null, error)
                return@checkEnrollment
            }
            // Enrollment only proceeds when the check returned neither an error nor a credential.
            // This prevents creating a second credential for the same user.
            if (result != null) {
                completion(null, null, ZSMError("User is already enrolled"))
            } else {
                webauthnCreate(userId, completion)
            }
        }
    }

    /**
     * Enroll a new user for UMFA authentication - callback interface version
     * 
     * @param userId Unique identifier for the user
     * @param callback Callback with result, metadata, and error
     */
    fun enroll(userId: String, callback: ZSMJSONCallback) {
        enroll(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Create WebAuthn credentials for a new user after creating the identity
     * 
     * @param userId Unique identifier for the user
     * @param completion Callback with credential creation result
     */
    private fun webauthnCreate(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Log the identity check attempt
        ZSMLogger.log("Calling checkIdentity with userId: $userId and applicationId: ${config.applicationId}")
        
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        val client = getClient(userId)

        // Identity creation and registration start happen in one call. RelyingParty.publicKey is
        // only read after this callback, since it is populated by that exchange.
        relyingParty.createIdentityThenRegistrationStart(userId) { response, error ->
            if (error != null || response == null) {
                ZSMLogger.log("checkIdentity failed: ${error?.message}")
                completion(null, null, ZSMError("Failed to verify identity for user: $userId - ${error?.message}"))
                return@createIdentityThenRegistrationStart
            }

            // Get fresh consumer_id from stored identity mapping for MPC operations
            val consumerIdForMPC = ensureCorrectConsumerIdForMPC(userId)
            // Creating the identity can store a new mapping, so the consumer_id is recomputed
            // here. The client is then reconfigured before any MPC-backed WebAuthn work starts.
            if (consumerIdForMPC != config.consumerId) {
                ZSMLogger.log("Reconfiguring FIDO2 client with correct consumer_id: $consumerIdForMPC")
                config.consumerId = consumerIdForMPC
                client.configure(config)
            }

            val publicKey = relyingParty.publicKey
            if (publicKey == null) {
                completion(null, null, ZSMError("Identity check did not return a Public Key"))
                return@createIdentityThenRegistrationStart
            }

            // The credential is created on the client obtained before identity creation. That is
            // why the reconfigure above targets this same client instance.
            client.webauthnCreate(publicKey) { creationResult, metadata, error ->
                if (error != null || creationResult == null) {
                    ZSMLogger.log("WebAuthn credential creation failed for user: $userId - ${error?.message}")
                    completion(null, null, ZSMError("WebAuthn credential creation failed for user: $userId - ${error?.message}"))
                    return@webauthnCreate
                }

                // Complete the enrollment process by finishing registration
                relyingParty.registrationFinishAuthenticationStart(userId, creationResult) { result, error ->
                    if (error != null || result == null) {
                        ZSMLogger.log("registrationFinish failed: ${error?.message}")
                        completion(null, null, ZSMError("Failed to complete registration for user: $userId - ${error?.message}"))
                        return@registrationFinishAuthenticationStart
                    }

                    // Credential ID is set after enrollment
                    val credentialID = creationResult.optString("rawId")
                    if (credentialID.isNotEmpty()) {
                        // The credential ID is kept both in memory and in CredentialMapper.
                        // authenticate falls back to the stored copy when the in-memory one is
                        // empty.
                        relyingParty.credentialID = credentialID
                        CredentialMapper.storeCredentialId(context, userId, credentialID)
                        ZSMLogger.log("Credential ID set from enrollment: $credentialID")
                    } else {
                        ZSMLogger.log("WARNING: No rawId found in creation result")
                    }
                    
                    // Update config with the identity_id after enrollment
                    val relyingPartyIdentityId = relyingParty.identityID
                    // config.identityId is only overwritten with a non-empty identity. A missing
                    // one leaves the previous config value in place.
                    if (relyingPartyIdentityId != null && relyingPartyIdentityId.isNotEmpty()) {
                        config.identityId = relyingPartyIdentityId
                        ZSMLogger.log("Identity ID propagated to config after enrollment: $relyingPartyIdentityId")
                    } else {
                        ZSMLogger.log("WARNING: No identity_id available after enrollment")
                    }
                    
                    // Return just the token value if present, otherwise the full object
                    val token = creationResult.optString("token")

                    // The successful enrollment result is delivered on the main thread. The error
                    // paths above call completion on whichever thread the RelyingParty or FIDO2
                    // callback used.
                    Handler(Looper.getMainLooper()).post {
                        // When the creation result carries a token, only {"token": ...} is
                        // returned. Otherwise the whole creation result is passed through.
                        if (token.isNotEmpty()) {
                            val returnObject = JSONObject().apply {
                                put("token", token)
                            }
                            completion(returnObject, emptyMap(), null)
                        } else {
                            completion(creationResult, emptyMap(), null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unenroll a user from UMFA authentication
     * 
     * @param userId Unique identifier for the user
     * @param completion Completion callback with success result, metadata, and error
     */
    fun unenroll(userId: String, completion: (Boolean, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(false, null, ZSMError("User ID is missing"))
            return
        }

        // Get the consumer ID for MPC operations (same logic as getClient)
        val consumerIdForMPC = ensureCorrectConsumerIdForMPC(userId)
        
        // Ensure config has the correct consumer_id
        if (consumerIdForMPC != config.consumerId) {
            config.consumerId = consumerIdForMPC
            // This calls the client's own configure, so the new consumer_id is applied before
            // checkEnrollment runs.
            configure(config)
        }

        // Unenrolling a user with no credential is reported as an error, not as a no-op success.
        checkEnrollment(userId) { checkResult, _, checkError ->
            if (checkError != null) {
                completion(false, null, checkError)
            } else if (checkResult == null) {
                completion(false, null, ZSMError("User is not enrolled"))
            } else {
                // User is enrolled: clean up local storage mappings, then unbind
                cleanupUserData(userId)
                
                unbind(consumerIdForMPC) { unbindResult, _, unbindError ->
                    if (unbindError != null) {
                        completion(false, null, unbindError)
                    } else {
                        ZSMLogger.log("User $consumerIdForMPC successfully unenrolled and local data cleaned up")
                        completion(true, emptyMap(), null)
                    }
                }
            }
        }
    }

    /**
     * Removes identity and credential mappings when a user unenrolls
     */
    private fun cleanupUserData(userId: String) {
        // Exceptions from either mapper are swallowed after logging. A failure removing the
        // identity mapping skips removal of the credential mapping.
        try {
            // Remove identity mapping
            IdentityMapper.removeIdentityId(context, userId)
            ZSMLogger.log("Removed identity mapping for user: $userId")
            
            // Remove credential mapping
            CredentialMapper.removeCredentialId(context, userId)
            ZSMLogger.log("Removed credential mapping for user: $userId")
            
        } catch (e: Exception) {
            // Log error but don't throw - cleanup should be best effort
            ZSMLogger.log("Warning: Error cleaning up user data for $userId: ${e.message}")
        }
    }

    /**
     * Unenroll a user from UMFA authentication - callback interface version
     * 
     * @param userId Unique identifier for the user
     * @param callback Callback with result, metadata, and error
     */
    fun unenroll(userId: String, callback: ZSMBooleanCallback) {
        unenroll(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Authenticate a user with stored credentials
     * 
     * @param userId Unique identifier for the user
     * @param completion Completion callback with result, metadata, and error
     */
    fun authenticate(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Switching to this user first, so that a previous user's credential ID is not taken as
        // this user's.
        getClient(userId)

        // Check if credentialID is null in the relyingParty
        val currentCredentialId = relyingParty.credentialID
        ZSMLogger.log("Current credential ID in RelyingParty: $currentCredentialId")
        
        // The in-memory credential ID is preferred, and CredentialMapper is the fallback. With
        // neither present, the user is treated as not enrolled and no network call is made.
        if (currentCredentialId == null || currentCredentialId.isBlank()) {
            // Retrieve credential ID from the stored mapping
            val storedCredentialId = CredentialMapper.getCredentialId(context, userId)
            
            if (storedCredentialId == null) {
                ZSMLogger.log("No stored credential ID found for user: $userId")
                completion(null, null, ZSMError("User is not enrolled"))
                return
            }
            
            // Set the retrieved credential ID in the relyingParty
            relyingParty.credentialID = storedCredentialId
            ZSMLogger.log("Retrieved stored credential ID: $storedCredentialId")
        } else {
            ZSMLogger.log("Using existing credential ID: $currentCredentialId")
        }
        
        // Also check identity ID is set properly
        val currentIdentityId = relyingParty.identityID
        ZSMLogger.log("Current identity ID in RelyingParty: $currentIdentityId")
        
        // Unlike the credential ID, a missing identity ID does not stop authentication. It is only
        // logged, and the flow continues with whatever identity RelyingParty holds.
        if (currentIdentityId == null || currentIdentityId.isBlank()) {
            // Retrieve identity ID from mapper
            val storedIdentityId = IdentityMapper.getIdentityId(context, userId)
            if (storedIdentityId != null) {
                relyingParty.identityID = storedIdentityId
                ZSMLogger.log("Retrieved stored identity ID for authentication: $storedIdentityId")
            } else {
                ZSMLogger.log("WARNING: No stored identity ID found for authentication")
            }
        } else {
            ZSMLogger.log("Using existing identity ID: $currentIdentityId")
        }
        
        ZSMLogger.log("About to call webauthnPartialGet with userId: $userId")
        webauthnPartialGet(userId, completion)
    }

    /**
     * Authenticate a user with stored credentials - callback interface version
     * 
     * @param userId Unique identifier for the user
     * @param callback Callback with result, metadata, and error
     */
    fun authenticate(userId: String, callback: ZSMJSONCallback) {
        authenticate(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Partial WebAuthn get request for authentication
     * 
     * @param userId Unique identifier for the user
     * @param completion Callback with authentication result
     */
    private fun webauthnPartialGet(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Getting the client first also resolves the consumer_id and identity for this user before
        // authenticationStart is called.
        val client = getClient(userId)

        ZSMLogger.log("Calling authenticationStart with credentialID: ${relyingParty.credentialID}")
        // Call authenticationStart from RelyingParty to get the RCR
        relyingParty.authenticationStart(userId, relyingParty.credentialID) { rcrData, error ->
            if (error != null || rcrData == null) {
                // A null response without an error still fails, and a generic message is used
                // because there is no error text.
                val errorMessage = error?.message ?: "Unknown error during authentication start"
                ZSMLogger.log("authenticationStart failed: $errorMessage")
                completion(null, null, ZSMError(errorMessage))
                return@authenticationStart
            }

            ZSMLogger.log("Authentication start response: $rcrData")

            // Extract the nested 'publicKey' from the 'rcr' object
            val rcrObject = rcrData.optJSONObject("rcr")
            // The challenge options are nested as rcr.publicKey. A missing rcr object or missing
            // publicKey both end in the same error.
            val publicKey = rcrObject?.optJSONObject("publicKey")
            if (publicKey == null) {
                completion(null, null, ZSMError("Authentication failed: Missing `publicKey` inside `rcr`"))
                return@authenticationStart
            }

            // Prompt for WebAuthn authentication using the extracted 'publicKey' data
            client.webauthnGet(publicKey) { authenticationResult, metadata, error ->
                if (error != null || authenticationResult == null) {
                    ZSMLogger.log("webauthnGet failed: ${error?.message}")
                    // On failure, return an error with a failure message
                    completion(null, null, ZSMError("Authentication failed: ${error?.message}"))
                } else {
                    // On success, return the result (credential details)
                    completion(authenticationResult, emptyMap(), null)
                }
            }
        }
    }

    /**
     * Unbind the current user from the client
     * @param completion Callback with unbind result
     */
    override fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Clear the current identity and credential from the relying party
        relyingParty.unbind()
        // Also unbind the FIDO2 client if it exists
        fido2Client?.unbind(completion)
    }

    /**
     * Unbind a specific user from the client
     * @param user The user ID to unbind
     * @param completion Callback with unbind result
     */
    override fun unbind(user: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Clear the current identity and credential from the relying party
        relyingParty.unbind()
        // Also unbind the FIDO2 client if it exists
        fido2Client?.unbind(user, completion)
    }
}
