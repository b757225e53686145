/*
 * Defines the SDK's error catalogue: each constant carries a numeric code, a short description, a
 * flag for whether retrying can help, and a suggested action for developers. Numeric codes are
 * grouped in ranges by area, for example 1–8 for network and user state, 100–105 for crypto and
 * storage, and 1000 and up for keychain and key enrollment. userMessage reduces the constants to a
 * handful of texts for display. The companion turns a server's numeric code or a free-text message
 * back into a constant, and falls back to ERROR when nothing matches.
 */
package com.jaldetra.zsm.core

/**
 * Contains the error codes used by the ZSM SDK.
 *
 * @property value The numeric error code
 * @property description Short description of the error
 * @property isRecoverable Whether this error can typically be recovered from with retry logic
 * @property recommendedAction Suggested action for developers
 */
enum class ZSMErrorCode(
    val value: Int,
    val description: String = "",
    val isRecoverable: Boolean = false,
    val recommendedAction: String = ""
) {
    /** General errors and unknown error conditions */
    ERROR(0, "General error occurred", false, "Check logs for more details and contact support if error persists"),

    // Network & Connectivity Errors
    NETWORK_FAILURE(1, "Network connection error", true, "Check device connectivity and retry the operation"),
    INVALID_LOGIN(2, "Invalid login credentials", true, "Verify credentials and retry, or reset credentials if persistent"),
    UNAUTHORIZED_USER(3, "User is not authorized for this operation", false, "Verify user permissions or request access from administrator"),
    OPERATION_TIMEOUT(4, "Operation timed out", true, "Retry the operation, check network speed or server status"),
    INVALID_SERVER_RESPONSE(5, "Received invalid response from server", true, "Verify server configuration and retry the operation"),
    SERVER_UNREACHABLE(6, "Server is unreachable", true, "Check server status and network connectivity"),
    
    // User State Errors
    USER_NOT_ENROLLED(7, "User is not enrolled in the system", true, "Enroll the user before attempting operations"),
    USER_ALREADY_ENROLLED(8, "User is already enrolled in the system", false, "Use checkEnrollment to verify enrollment status before enrolling"),

    // Cryptography Errors
    BAD_CRYPTOGRAPHIC_VALUE(100, "Invalid or corrupted cryptographic value", false, "Re-enroll the user to generate new cryptographic materials"),
    CRYPTOGRAPHIC_FAILURE(101, "Cryptographic operation failed", false, "Check logs for details and contact support if error persists"),
    CRYPTOGRAPHIC_KEY(102, "Problem with cryptographic key", false, "Re-enroll the user to generate new keys"),
    
    // Secure Storage Errors
    SECURE_STORAGE_UNAVAILABLE(103, "Secure storage is unavailable on this device", false, "Verify device supports secure storage and has keystore/keychain available"),
    /**
     * fromMessage returns this code for any text containing "secure storage", so the other two
     * storage codes never come out of message parsing.
     */
    SECURE_STORAGE_FAILURE(104, "Failed to access secure storage", true, "Retry operation, or factory reset if persistent"),
    SECURE_STORAGE_UNAUTHENTICATED(105, "Attempted to access secure storage without authentication", true, "Authenticate device (e.g., with biometrics) and retry operation"),

    // Registration Errors
    REGISTRATION_FAILURE(200, "Failed to register user", true, "Check logs for details and retry the operation"),
    REGISTRATION_INCOMPLETE(201, "User registration process is incomplete", true, "Complete all steps of the registration process"),

    // Account / Device State Errors
    DEVICE_SUSPENDED(300, "This device has been suspended", false, "Contact administrator to reactivate the device"),
    /**
     * fromMessage sends any "suspended" text to ACCOUNT_SUSPENDED, so the device codes only appear
     * through fromInt or direct use.
     */
    DEVICE_DEACTIVATED(301, "This device has been deactivated", false, "Contact administrator to reactivate the device"),
    ACCOUNT_SUSPENDED(302, "User account is suspended", false, "Contact administrator to reactivate the account"),
    /**
     * fromMessage has no "deactivated" branch, so this code is not produced from message text.
     */
    ACCOUNT_DEACTIVATED(303, "User account is deactivated", false, "Contact administrator to reactivate the account"),

    // WebAuthn Specific Errors
    WEBAUTHN_ERROR(500, "WebAuthn operation failed", false, "Check logs for detailed error information"),
    WEBAUTHN_NO_CREDENTIALS(501, "No WebAuthn credentials found", true, "User may need to re-enroll to create new credentials"),
    WEBAUTHN_INVALID_CREDENTIALS(502, "Invalid WebAuthn credentials", true, "Re-enroll the user to create new credentials"),

    // Relying Party Interaction Errors
    RELYING_PARTY_ERROR(600, "Error communicating with relying party", true, "Verify server configuration and retry the operation"),
    RELYING_PARTY_INVALID_RESPONSE(601, "Received invalid response from relying party", true, "Check server logs and configuration"),
    RELYING_PARTY_MISSING_CONFIG(602, "Missing required configuration for relying party", false, "Verify application configuration includes required relying party parameters"),

    // Keychain Errors
    INVALID_KEYCHAIN_SETUP(1000, "Invalid keychain configuration", false, "Verify keychain access group configuration"),
    /**
     * Text containing "keychain" always maps to INVALID_KEYCHAIN_SETUP, so this code and
     * INVALID_KEYCHAIN_GROUP come only from fromInt or direct use.
     */
    DUPLICATE_KEYCHAIN_ITEM(1001, "Attempted to create duplicate keychain item", true, "Use existing keychain item or delete it before recreating"),
    INVALID_KEYCHAIN_GROUP(1002, "Invalid keychain access group", false, "Verify app has correct keychain access group entitlements"),

    // Signing Key Enrollment Errors
    INVALID_SIGNING_KEY_REENROLL(1003, "Public key mismatch between client and server", true, "Re-enroll the user to generate new signing keys");

    /**
     * Get a user-friendly message suitable for displaying in the UI
     */
    val userMessage: String get() {
        // Several codes share one text, and every code not listed falls to the generic message.
        // For example, DEVICE_SUSPENDED shows the generic text, while ACCOUNT_SUSPENDED shows the
        // "not active" text.
        return when (this) {
            NETWORK_FAILURE, OPERATION_TIMEOUT, SERVER_UNREACHABLE ->
                "Unable to connect to the server. Please check your internet connection and try again."

            INVALID_LOGIN, UNAUTHORIZED_USER ->
                "Invalid credentials or insufficient permissions. Please try again or contact support."

            USER_NOT_ENROLLED ->
                "You need to complete enrollment before using this feature."

            USER_ALREADY_ENROLLED ->
                "You are already enrolled in the system."

            ACCOUNT_SUSPENDED, ACCOUNT_DEACTIVATED ->
                "Your account is not active. Please contact support."

            WEBAUTHN_NO_CREDENTIALS, WEBAUTHN_INVALID_CREDENTIALS ->
                "Your security credentials need to be reset. Please re-enroll to continue."

            // This branch returns the same text as the WebAuthn credential branch above.
            INVALID_SIGNING_KEY_REENROLL ->
                "Your security credentials need to be reset. Please re-enroll to continue."

            else ->
                "An error occurred. Please try again or contact support if the problem persists."
        }
    }

    /**
     * The lookups live here so callers can write ZSMErrorCode.fromInt(n) without holding a
     * constant.
     */
    companion object {
        /**
         * Creates a ZSMErrorCode from an integer value
         */
        fun fromInt(value: Int): ZSMErrorCode {
            // This is a linear scan over entries. Codes are distinct, so at most one constant
            // matches. An unknown number such as 999 yields ERROR, the same as 0.
            return entries.find { it.value == value } ?: ERROR
        }
        
        /**
         * Maps an error message to the most appropriate error code
         */
        fun fromMessage(message: String?): ZSMErrorCode {
            // A null message yields ERROR. An empty string also ends at ERROR, because none of the
            // non-empty keywords below can occur in it.
            if (message == null) return ERROR
            
            // Branches are tested top to bottom and the first match wins, so their order decides
            // the result. For example, "Connection timeout" yields OPERATION_TIMEOUT, not
            // NETWORK_FAILURE.
            return when {
                message.contains("timeout", ignoreCase = true) ->
                    OPERATION_TIMEOUT

                message.contains("connection", ignoreCase = true) ->
                    NETWORK_FAILURE

                message.contains("unreachable", ignoreCase = true) ->
                    SERVER_UNREACHABLE

                // Because "unauthorized" is tested first, "Unauthorized: invalid login" yields
                // UNAUTHORIZED_USER rather than INVALID_LOGIN.
                message.contains("unauthorized", ignoreCase = true) ->
                    UNAUTHORIZED_USER

                message.contains("invalid login", ignoreCase = true) ->
                    INVALID_LOGIN

                message.contains("suspended", ignoreCase = true) ->
                    ACCOUNT_SUSPENDED

                // The credential phrases are tested before the generic "webauthn" keyword, so
                // "WebAuthn: no credentials" yields WEBAUTHN_NO_CREDENTIALS.
                message.contains("no credentials", ignoreCase = true) ->
                    WEBAUTHN_NO_CREDENTIALS

                // The singular keyword also matches "invalid credentials".
                message.contains("invalid credential", ignoreCase = true) ->
                    WEBAUTHN_INVALID_CREDENTIALS

                message.contains("webauthn", ignoreCase = true) ->
                    WEBAUTHN_ERROR

                // This test comes before the key-mismatch branches, so "keychain key mismatch"
                // yields INVALID_KEYCHAIN_SETUP.
                message.contains("keychain", ignoreCase = true) ->
                    INVALID_KEYCHAIN_SETUP
                    
                message.contains("secure storage", ignoreCase = true) ->
                    SECURE_STORAGE_FAILURE
                    
                // Both enrollment phrases are tested after the network keywords, so "not enrolled
                // (connection reset)" yields NETWORK_FAILURE.
                message.contains("already enrolled", ignoreCase = true) ->
                    USER_ALREADY_ENROLLED
                    
                message.contains("not enrolled", ignoreCase = true) ->
                    USER_NOT_ENROLLED

                // This branch and the four below all map differing server wordings of a key
                // mismatch to the one re-enroll code.
                message.contains("key mismatch", ignoreCase = true) ->
                    INVALID_SIGNING_KEY_REENROLL

                message.contains("public enclave provided", ignoreCase = true) ->
                    INVALID_SIGNING_KEY_REENROLL

                (message.contains("public key", ignoreCase = true) && message.contains("match", ignoreCase = true)) ->
                    INVALID_SIGNING_KEY_REENROLL

                // The combined test above ("public key" plus "match") also catches "mismatch",
                // because that word contains "match".
                message.contains("does not match previously stored key", ignoreCase = true) ->
                    INVALID_SIGNING_KEY_REENROLL

                message.contains("key share id does not match the stored id", ignoreCase = true) ->
                    INVALID_SIGNING_KEY_REENROLL

                // "crypto" is tested last, so "cryptographic key mismatch" yields
                // INVALID_SIGNING_KEY_REENROLL instead of CRYPTOGRAPHIC_FAILURE.
                message.contains("crypto", ignoreCase = true) ->
                    CRYPTOGRAPHIC_FAILURE
                
                else -> ERROR
            }
        }
    }
}
