package com.jaldetra.zsm.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZSMErrorTest {

    @Test
    fun codesFromMessagesFollowTheOrderOfTheRules() {
        assertEquals(ZSMErrorCode.OPERATION_TIMEOUT, ZSMErrorCode.fromMessage("Connection timeout"))
        assertEquals(ZSMErrorCode.NETWORK_FAILURE, ZSMErrorCode.fromMessage("connection unreachable"))
        assertEquals(ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, ZSMErrorCode.fromMessage("WebAuthn: no credentials"))
        assertEquals(ZSMErrorCode.INVALID_SIGNING_KEY_REENROLL, ZSMErrorCode.fromMessage("Public key does not match the crypto state"))
        assertEquals(ZSMErrorCode.CRYPTOGRAPHIC_FAILURE, ZSMErrorCode.fromMessage("crypto failed"))
        assertEquals(ZSMErrorCode.ERROR, ZSMErrorCode.fromMessage("something else"))
        assertEquals(ZSMErrorCode.USER_NOT_ENROLLED, ZSMErrorCode.fromInt(7))
        assertEquals(ZSMErrorCode.ERROR, ZSMErrorCode.fromInt(4242))
    }

    @Test
    fun fourCodesReplaceTheTextWithTheirOwn() {
        assertEquals("User is not enrolled. Please complete enrollment before performing this operation.",
            ZSMError("User is not enrolled").message)
        assertEquals("User is already enrolled. Cannot enroll again without unenrolling first.",
            ZSMError("x", ZSMErrorCode.USER_ALREADY_ENROLLED).message)
        assertEquals("No WebAuthn credentials found. User may need to re-enroll.",
            ZSMError("x", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS).message)
        assertEquals("Public key mismatch between client and server. Please re-enroll this user.",
            ZSMError("key mismatch").message)
        assertEquals("kept as it is", ZSMError("kept as it is", ZSMErrorCode.NETWORK_FAILURE).message)
    }

    @Test
    fun handleOperationReportsErrorMissingResultOrSuccess() {
        val outcomes = mutableListOf<Triple<String?, Map<String, String>?, ZSMError?>>()
        val given = ZSMError("boom", "tid")

        ZSMErrorHandler.handleOperation<String>("op", "ignored", given, "tid", { r, m, e -> outcomes += Triple(r, m, e) })
        ZSMErrorHandler.handleOperation<String>("op", null, null, "tid", { r, m, e -> outcomes += Triple(r, m, e) },
            errorCode = ZSMErrorCode.REGISTRATION_FAILURE)
        ZSMErrorHandler.handleOperation("op", "done", null, "tid", { r, m, e -> outcomes += Triple(r, m, e) }, mapOf("k" to "v"))

        assertEquals(Triple(null, null, given), outcomes[0])
        assertEquals("op failed: No result returned", outcomes[1].third?.message)
        assertEquals(ZSMErrorCode.REGISTRATION_FAILURE, outcomes[1].third?.code)
        assertEquals("tid", outcomes[1].third?.traceId)
        assertEquals(Triple("done", mapOf("k" to "v"), null), outcomes[2])
    }

    @Test
    fun networkErrorsTakeTheStatusFirstThenTheText() {
        val notFound = ZSMErrorHandler.createNetworkError("timeout", 404)
        val unavailable = ZSMErrorHandler.createNetworkError("down", 503)
        val denied = ZSMErrorHandler.createNetworkError("no", 401)
        val byText = ZSMErrorHandler.createNetworkError("host unreachable")

        assertEquals(ZSMErrorCode.INVALID_SERVER_RESPONSE, notFound.code)
        assertEquals("timeout", notFound.message)
        assertEquals(ZSMErrorCode.SERVER_UNREACHABLE, unavailable.code)
        assertEquals("Server unreachable: down", unavailable.message)
        assertEquals("Authentication failed: no", denied.message)
        assertEquals(ZSMErrorCode.SERVER_UNREACHABLE, byText.code)
        assertEquals(ZSMErrorCode.OPERATION_TIMEOUT, ZSMErrorHandler.createNetworkError("read timeout").code)
    }

    @Test
    fun errorsAreReadFromResponsesInThreeForms() {
        val nested = ZSMErrorHandler.extractErrorFromResponse(JSONObject("""{"error":{"code":6,"message":"gone"},"error_message":"other"}"""))
        val flat = ZSMErrorHandler.extractErrorFromResponse(JSONObject("""{"error_message":"flat"}"""))
        val status = ZSMErrorHandler.extractErrorFromResponse(JSONObject("""{"status":"failure","message":"by status"}"""))

        assertEquals(ZSMErrorCode.SERVER_UNREACHABLE, nested?.code)
        assertEquals("gone", nested?.message)
        assertEquals("flat", flat?.message)
        assertEquals("by status", status?.message)
        assertNull(ZSMErrorHandler.extractErrorFromResponse(JSONObject("""{"status":"Error","error_message":"  "}""")))
        assertNull(ZSMErrorHandler.extractErrorFromResponse(null))
    }

    @Test
    fun exceptionToErrorKeepsCodeTraceIdAndCause() {
        val cause = IllegalStateException("inner")
        val exception = ZSMException("outer", ZSMErrorCode.SECURE_STORAGE_FAILURE, "trace-1", cause)

        val error = exception.toError()

        assertEquals(ZSMErrorCode.SECURE_STORAGE_FAILURE, error.code)
        assertEquals("trace-1", error.traceId)
        assertEquals("outer", error.message)
        assertSame(cause, error.cause)
    }
}
