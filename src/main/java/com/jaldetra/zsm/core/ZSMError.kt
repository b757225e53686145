/*
 * Defines an Error subclass that pairs a message with a ZSMErrorCode and a trace ID. The code is
 * either passed in or resolved from the message text through ZSMErrorCode.fromMessage.
 * overrideMessage may then swap the message for a fixed sentence before it reaches the Error base
 * class. Factory methods map HTTP status codes or an enrollment flag to codes. Each constructor
 * creates a fresh random UUID trace ID unless one is supplied.
 */
package com.jaldetra.zsm.core

import java.util.UUID

open class ZSMError : Error {
    val code: ZSMErrorCode
    val traceId: String?

    companion object {
        // Derives the code solely from the message text via ZSMErrorCode.fromMessage, so the
        // result depends on what that lookup recognizes in msg.
        private fun resolveCode(
            msg: String?,
            default: ZSMErrorCode
        ): ZSMErrorCode {
            return ZSMErrorCode.fromMessage(msg)
        }

        // For these four codes the caller's message is discarded and replaced by a fixed sentence;
        // every other code keeps the original message, including a null one.
        private fun overrideMessage(msg: String?, code: ZSMErrorCode): String? {
            return when (code) {
                ZSMErrorCode.INVALID_SIGNING_KEY_REENROLL ->
                    "Public key mismatch between client and server. Please re-enroll this user."
                ZSMErrorCode.USER_NOT_ENROLLED ->
                    "User is not enrolled. Please complete enrollment before performing this operation."
                ZSMErrorCode.USER_ALREADY_ENROLLED ->
                    "User is already enrolled. Cannot enroll again without unenrolling first."
                ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS ->
                    "No WebAuthn credentials found. User may need to re-enroll."
                else -> msg
            }
        }
        /**
         * Creates a network error based on HTTP status code.
         */
        fun createNetworkError(
            message: String,
            statusCode: Int? = null,
            traceId: String? = UUID.randomUUID().toString()
        ): ZSMError {
            // Example: 503 maps to SERVER_UNREACHABLE and 401 to UNAUTHORIZED_USER, while a null
            // or unlisted status such as 429 falls through to NETWORK_FAILURE.
            val code = when (statusCode) {
                403, 401 -> ZSMErrorCode.UNAUTHORIZED_USER
                404 -> ZSMErrorCode.INVALID_SERVER_RESPONSE
                500, 502, 503, 504 -> ZSMErrorCode.SERVER_UNREACHABLE
                408 -> ZSMErrorCode.OPERATION_TIMEOUT
                else -> ZSMErrorCode.NETWORK_FAILURE
            }
            // The status is interpolated as is, so a null status yields "Network error (null):
            // ..."; an explicitly passed null traceId stays null here.
            return ZSMError("Network error ($statusCode): $message", code, traceId)
        }

        /**
         * Creates an enrollment error with appropriate code.
         */
        fun createEnrollmentError(
            message: String,
            isAlreadyEnrolled: Boolean = false,
            traceId: String? = UUID.randomUUID().toString()
        ): ZSMError {
            // Both codes are rewritten by overrideMessage, so the message argument never appears
            // in the resulting error's message.
            val code = if (isAlreadyEnrolled)
                ZSMErrorCode.USER_ALREADY_ENROLLED
            else
                ZSMErrorCode.USER_NOT_ENROLLED

            // Unlike createNetworkError, an explicit null traceId is replaced with a fresh UUID,
            // so enrollment errors always carry a trace ID.
            return ZSMError(message, code, traceId ?: UUID.randomUUID().toString())
        }
    }

    /**
     * Primary constructor - creates error from message and optional code/traceId
     */
    constructor(
        message: String?,
        code: ZSMErrorCode = resolveCode(message, ZSMErrorCode.ERROR),
        traceId: String? = UUID.randomUUID().toString()
    ) : super(overrideMessage(message, code)) {
        this.code = code
        this.traceId = traceId
    }

    /**
     * Secondary constructor - (msg, traceId?)
     */
    constructor(
        msg: String?,
        traceId: String? = UUID.randomUUID().toString()
    ) : this(msg, resolveCode(msg, ZSMErrorCode.ERROR), traceId)

    /**
     * Initialize from an Error object
     */
    constructor(
        err: Error,
        traceId: String = UUID.randomUUID().toString()
    ) : this(err.message, resolveCode(err.message, ZSMErrorCode.ERROR), traceId)

    /**
     * Initialize from a Java Exception
     */
    constructor(
        err: Exception,
        traceId: String = UUID.randomUUID().toString()
    ) : this(err.message, resolveCode(err.message, ZSMErrorCode.ERROR), traceId)

    constructor(
        message: String?,
        code: ZSMErrorCode,
        traceId: String,
        cause: Exception?
    ) : this(message, code, traceId) {
        // The cause is attached after delegation; initCause succeeds because the message-only base
        // construction leaves the cause unset.
        initCause(cause)
    }

    /**
     * A user-friendly description of the error for display in UI.
     */
    val userFriendlyMessage: String
        get() = code.userMessage

    /**
     * Detailed technical error information for logging and debugging.
     */
    val technicalDetails: String
        get() = "Error code: ${code.value}, Trace ID: $traceId, Message: ${message ?: "No message"}"

    /**
     * Whether this error might be resolved by retrying the operation.
     */
    val isRecoverable: Boolean
        get() = code.isRecoverable

    /**
     * Suggested action for the user when this error occurs.
     */
    val recommendedAction: String
        get() = code.recommendedAction
}
