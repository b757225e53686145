/*
 * Carries an error code and trace ID on a RuntimeException, so the UI text, retry hint and
 * recommended action are all read from the code rather than stored. The secondary constructors
 * fill in a fresh random trace ID, and two of them derive the code from the message text through
 * ZSMErrorCode.fromMessage. toError copies the state into a ZSMError and substitutes a new UUID
 * when traceId is null. The companion factories choose the code from an HTTP status or an
 * enrollment flag.
 */
package com.jaldetra.zsm.core

import java.util.UUID

/**
 * Core ZSM exception class carrying an error code and a trace ID.
 */
open class ZSMException(
    message: String?,
    val code: ZSMErrorCode = ZSMErrorCode.ERROR,
    val traceId: String? = UUID.randomUUID().toString(),
    cause: Exception? = null
) : RuntimeException(message, cause) {

    // Wraps an existing exception, deriving the code from its message
    constructor(err: Exception) : this(
        message = err.message,
        code = ZSMErrorCode.fromMessage(err.message),
        traceId = UUID.randomUUID().toString(),
        cause = err
    )

    /**
     * Derives the code from the message text, so a caller passing an Exception as the positional
     * second argument lands here rather than on the primary constructor, whose second parameter is
     * the code.
     */
    constructor(message: String?, cause: Exception?) : this(
        message = message,
        code = ZSMErrorCode.fromMessage(message),
        traceId = UUID.randomUUID().toString(),
        cause = cause
    )

    // Simple constructor with code only
    constructor(message: String?, code: ZSMErrorCode, cause: Exception?) : this(
        message = message,
        code = code,
        traceId = UUID.randomUUID().toString(),
        cause = cause
    )

    /**
     * User-friendly message for display in UI
     */
    val userFriendlyMessage: String
        get() = code.userMessage

    /**
     * Whether this error might be resolved by retry
     */
    fun isRecoverable(): Boolean = code.isRecoverable

    /**
     * Recommended action for the user
     */
    fun getRecommendedAction(): String = code.recommendedAction

    /**
     * Technical details for debugging
     */
    fun getTechnicalDetails(): String = "Exception code: ${code.value}, " +
            "Trace ID: $traceId, " +
            "Message: ${message ?: "No message"}"

    /**
     * Convert to structured ZSMError
     */
    fun toError(): ZSMError = ZSMError(
        message = message,
        code = code,
        traceId = traceId ?: UUID.randomUUID().toString(),
        cause = cause as? Exception
    )

    companion object {
        /**
         * Create exception for network-related errors
         */
        fun createNetworkException(
            message: String,
            statusCode: Int? = null,
            traceId: String? = UUID.randomUUID().toString(),
            cause: Exception? = null
        ): ZSMException {
            // Example: 503 gives SERVER_UNREACHABLE, while a null status or any unlisted one such
            // as 400 falls through to NETWORK_FAILURE.
            val code =
                when (statusCode) {
                    401, 403 -> ZSMErrorCode.UNAUTHORIZED_USER
                    // A 404 is read as a bad server response, not as a network failure.
                    404 -> ZSMErrorCode.INVALID_SERVER_RESPONSE
                    408 -> ZSMErrorCode.OPERATION_TIMEOUT
                    500, 502, 503, 504 -> ZSMErrorCode.SERVER_UNREACHABLE
                    else -> ZSMErrorCode.NETWORK_FAILURE
                }

            // The status is always interpolated, so a null status yields the text "Network error
            // (null): ..." in the message.
            return ZSMException(
                message = "Network error ($statusCode): $message",
                code = code,
                traceId = traceId,
                cause = cause
            )
        }

        /**
         * Create exception for enrollment-related errors
         */
        fun createEnrollmentException(
            message: String,
            isAlreadyEnrolled: Boolean = false,
            traceId: String? = UUID.randomUUID().toString(),
            cause: Exception? = null
        ): ZSMException {
            // There are only two outcomes, and the default false maps to USER_NOT_ENROLLED.
            val code = if (isAlreadyEnrolled) {
                ZSMErrorCode.USER_ALREADY_ENROLLED
            } else {
                ZSMErrorCode.USER_NOT_ENROLLED
            }

            return ZSMException(
                message = message,
                code = code,
                traceId = traceId,
                cause = cause
            )
        }
    }
}
