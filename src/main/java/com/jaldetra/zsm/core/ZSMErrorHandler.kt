package com.jaldetra.zsm.core

import java.util.UUID
import org.json.JSONObject

/**
 * Unified error handling facility for the ZSM SDK.
 * This handler ensures consistent error handling patterns across all SDK components.
 */
object ZSMErrorHandler {

    /**
     * Standardized operation completion handler
     *
     * @param operationName Name of the operation being performed
     * @param result Result data (if successful)
     * @param error Error object (if failed)
     * @param traceId Trace identifier used for logging and created errors
     * @param completion Completion callback
     * @param metadata Optional metadata to include with result
     * @param errorCode Error code used when no result and no error were provided
     */
    fun <T> handleOperation(
        operationName: String,
        result: T?,
        error: ZSMError?,
        traceId: String,
        completion: (T?, Map<String, String>?, ZSMError?) -> Unit,
        metadata: Map<String, String>? = null,
        errorCode: ZSMErrorCode = ZSMErrorCode.ERROR
    ) {
        // A supplied error takes priority even when a result is present; the result is dropped.
        if (error != null) {
            // Log the error
            ZSMLogger.log(message = "$operationName failed: ${error.message}", level = LogLevel.ERROR, traceId = traceId)
            // On failure, metadata is passed as null, never an empty map.
            completion(null, null, error)
            return
        }

        // A null result with no error is still a failure. errorCode lets the caller pick the code,
        // ERROR by default.
        if (result == null) {
            // Result is null but no error was provided
            val newError = ZSMError(
                message = "$operationName failed: No result returned",
                code = errorCode,
                traceId = traceId
            )
            // ZSMError.message is nullable here, so an empty string keeps the log call
            // type-correct.
            ZSMLogger.log(message = newError.message ?: "", level = LogLevel.ERROR, traceId = traceId)
            completion(null, null, newError)
            return
        }

        // Success case
        ZSMLogger.log(message = "$operationName completed successfully", level = LogLevel.DEBUG, traceId = traceId)
        // On success the completion always gets a non-null metadata map: an empty one when none
        // was given.
        completion(result, metadata ?: emptyMap(), null)
    }

    /**
     * Creates an error from network-related issues
     */
    fun createNetworkError(
        message: String,
        statusCode: Int? = null,
        traceId: String? = UUID.randomUUID().toString(),
        cause: ZSMError? = null
    ): ZSMError {
        // When a status code is present it decides the code, and the message text is ignored. For
        // example, 404 with "timeout" gives INVALID_SERVER_RESPONSE.
        val errorCode = determineNetworkErrorCode(statusCode, message)
        val finalMessage = when (errorCode) {
            ZSMErrorCode.UNAUTHORIZED_USER -> "Authentication failed: $message"
            ZSMErrorCode.NETWORK_FAILURE -> "Network error: $message"
            ZSMErrorCode.SERVER_UNREACHABLE -> "Server unreachable: $message"
            else -> message
        }

        // The log line is prefixed with "Network error:", and NETWORK_FAILURE messages already
        // carry that prefix, so those lines show it twice.
        ZSMLogger.log(message = "Network error: $finalMessage (code: ${errorCode.value})", level = LogLevel.ERROR, traceId = traceId)

        return ZSMError(message = finalMessage, code = errorCode, traceId = traceId)
    }

    /**
     * Creates an error from authentication-related issues
     */
    fun createAuthError(
        message: String,
        traceId: String? = UUID.randomUUID().toString(),
        cause: ZSMError? = null
    ): ZSMError {
        val errorCode = determineAuthErrorCode(message)
        val finalMessage = when (errorCode) {
            ZSMErrorCode.UNAUTHORIZED_USER -> "Unauthorized: $message"
            ZSMErrorCode.INVALID_LOGIN -> "Login failed: $message"
            ZSMErrorCode.ACCOUNT_SUSPENDED -> "Account suspended: $message"
            ZSMErrorCode.ACCOUNT_DEACTIVATED -> "Account deactivated: $message"
            else -> message
        }

        ZSMLogger.log(message = "Authentication error: $finalMessage (code: ${errorCode.value})", level = LogLevel.ERROR, traceId = traceId)

        return ZSMError(message = finalMessage, code = errorCode, traceId = traceId)
    }

    /**
     * Creates an error from WebAuthn-related issues
     */
    fun createWebAuthnError(
        message: String,
        traceId: String? = UUID.randomUUID().toString(),
        cause: ZSMError? = null
    ): ZSMError {
        val errorCode = determineWebAuthnErrorCode(message)
        val finalMessage = when (errorCode) {
            ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS -> "No WebAuthn credentials found: $message"
            ZSMErrorCode.WEBAUTHN_INVALID_CREDENTIALS -> "Invalid WebAuthn credentials: $message"
            ZSMErrorCode.WEBAUTHN_ERROR -> "WebAuthn operation failed: $message"
            else -> message
        }

        ZSMLogger.log(message = "WebAuthn error: $finalMessage (code: ${errorCode.value})", level = LogLevel.ERROR, traceId = traceId)

        return ZSMError(message = finalMessage, code = errorCode, traceId = traceId)
    }

    /**
     * Creates an error from secure storage issues
     */
    fun createStorageError(
        message: String,
        traceId: String? = UUID.randomUUID().toString(),
        cause: ZSMError? = null
    ): ZSMError {
        val errorCode = determineStorageErrorCode(message)
        val finalMessage = when (errorCode) {
            ZSMErrorCode.SECURE_STORAGE_UNAVAILABLE -> "Secure storage unavailable: $message"
            ZSMErrorCode.SECURE_STORAGE_FAILURE -> "Secure storage operation failed: $message"
            ZSMErrorCode.SECURE_STORAGE_UNAUTHENTICATED -> "Secure storage requires authentication: $message"
            else -> message
        }

        ZSMLogger.log(message = "Storage error: $finalMessage (code: ${errorCode.value})", level = LogLevel.ERROR, traceId = traceId)

        return ZSMError(message = finalMessage, code = errorCode, traceId = traceId)
    }

    /**
     * Extracts error information from a server response JSON
     */
    fun extractErrorFromResponse(
        response: JSONObject?,
        traceId: String? = UUID.randomUUID().toString()
    ): ZSMError? {
        if (response == null) return null

        // Check for standard error format
        val error = response.optJSONObject("error")
        // The nested "error" object wins over "error_message" and "status" when a response carries
        // more than one.
        if (error != null) {
            // A missing or non-numeric code reads as 0, which fromInt maps to ERROR.
            val code = error.optInt("code", 0)
            val message = error.optString("message", "Unknown error")
            return ZSMError(message =  message, code =  ZSMErrorCode.fromInt(code), traceId = traceId)
        }

        // Check for error message
        val errorMessage = response.optString("error_message", "")
        // Blank strings count as absent, so whitespace-only error_message values fall through to
        // the status check.
        if (errorMessage.isNotBlank()) {
            return ZSMError(errorMessage, code =  ZSMErrorCode.ERROR, traceId = traceId)
        }

        // Check for error status
        val status = response.optString("status", "")
        // Only these exact lowercase status values count as failure. "Error" or "FAILED" return
        // null, as for a success.
        if (status == "error" || status == "failure") {
            return ZSMError(response.optString("message", "Operation failed"), code =  ZSMErrorCode.ERROR, traceId = traceId)
        }

        return null
    }

    /**
     * Maps a network status code and message to the appropriate ZSMErrorCode.
     */
    private fun determineNetworkErrorCode(statusCode: Int?, message: String): ZSMErrorCode {
        if (statusCode != null) {
            return when (statusCode) {
                // 401 and 403 both map to UNAUTHORIZED_USER. Any other non-null code, including
                // 2xx or 429, becomes NETWORK_FAILURE.
                401, 403 -> ZSMErrorCode.UNAUTHORIZED_USER
                404 -> ZSMErrorCode.INVALID_SERVER_RESPONSE
                // These 5xx codes are treated as the server being unreachable. Other 5xx codes,
                // like 501, fall to NETWORK_FAILURE.
                500, 502, 503, 504 -> ZSMErrorCode.SERVER_UNREACHABLE
                else -> ZSMErrorCode.NETWORK_FAILURE
            }
        }

        // Fallback to message-based detection if status code is not available
        return when {
            // Here "unreachable" comes before "connection", the reverse of
            // ZSMErrorCode.fromMessage. So "connection unreachable" gives SERVER_UNREACHABLE here
            // but NETWORK_FAILURE there.
            message.contains("timeout", ignoreCase = true) -> ZSMErrorCode.OPERATION_TIMEOUT
            message.contains("unreachable", ignoreCase = true) -> ZSMErrorCode.SERVER_UNREACHABLE
            message.contains("connection", ignoreCase = true) -> ZSMErrorCode.NETWORK_FAILURE
            message.contains("unauthorized", ignoreCase = true) -> ZSMErrorCode.UNAUTHORIZED_USER
            else -> ZSMErrorCode.NETWORK_FAILURE // Default network error
        }
    }

    /**
     * Maps an authentication-related message to the appropriate ZSMErrorCode.
     */
    private fun determineAuthErrorCode(message: String): ZSMErrorCode {
        return when {
            // "invalid login" is matched first. "unauthorized" and anything unmatched both yield
            // UNAUTHORIZED_USER, so that branch only documents intent.
            message.contains("invalid login", ignoreCase = true) -> ZSMErrorCode.INVALID_LOGIN
            message.contains("unauthorized", ignoreCase = true) -> ZSMErrorCode.UNAUTHORIZED_USER
            message.contains("suspended", ignoreCase = true) -> ZSMErrorCode.ACCOUNT_SUSPENDED
            message.contains("deactivated", ignoreCase = true) -> ZSMErrorCode.ACCOUNT_DEACTIVATED
            else -> ZSMErrorCode.UNAUTHORIZED_USER // Default auth error
        }
    }

    /**
     * Maps a WebAuthn-related message to the appropriate ZSMErrorCode.
     */
    private fun determineWebAuthnErrorCode(message: String): ZSMErrorCode {
        return when {
            // A message with both phrases maps to WEBAUTHN_NO_CREDENTIALS, because that check
            // comes first.
            message.contains("no credentials", ignoreCase = true) -> ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS
            message.contains("invalid credential", ignoreCase = true) -> ZSMErrorCode.WEBAUTHN_INVALID_CREDENTIALS
            else -> ZSMErrorCode.WEBAUTHN_ERROR // Default WebAuthn error
        }
    }

    /**
     * Maps a secure storage-related message to the appropriate ZSMErrorCode.
     */
    private fun determineStorageErrorCode(message: String): ZSMErrorCode {
        return when {
            // "unavailable" is tested before "unauthenticated", so a message with both maps to
            // SECURE_STORAGE_UNAVAILABLE.
            message.contains("unavailable", ignoreCase = true) -> ZSMErrorCode.SECURE_STORAGE_UNAVAILABLE
            message.contains("unauthenticated", ignoreCase = true) -> ZSMErrorCode.SECURE_STORAGE_UNAUTHENTICATED
            else -> ZSMErrorCode.SECURE_STORAGE_FAILURE // Default storage error
        }
    }

}
