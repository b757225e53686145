/*
 * Holds the byte-array outputs of a WebAuthn operation, with the shared metadata, trace and error
 * fields passed to ZSMResultBase. Equality and hashing compare array contents and then defer to
 * the base class.
 */
package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.core.ZSMResultBase

class WebAuthnResult(
    val clientKeys: ByteArray?,
    val webauthnState: ByteArray?,
    val webauthnCredential: ByteArray?,
    metadata: ByteArray?,
    traceMap: ByteArray?,
    traceId: String?,
    errorData: ByteArray?
) : ZSMResultBase(metadata, traceMap, traceId, errorData) {

    /**
     * Exposes the base-class traceMap under a second name without copying it.
     */
    val trace: ByteArray? get() = traceMap

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebAuthnResult) return false
        // The three arrays are compared by content through contentEqualsBytes, and baseEquals
        // checks the inherited fields, so two results built from equal but distinct arrays are
        // equal.
        return contentEqualsBytes(clientKeys, other.clientKeys) &&
                contentEqualsBytes(webauthnState, other.webauthnState) &&
                contentEqualsBytes(webauthnCredential, other.webauthnCredential) &&
                baseEquals(other)
    }

    /**
     * Uses the same fields and order as equals, so equal results produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = contentHashCodeBytes(clientKeys)
        result = 31 * result + contentHashCodeBytes(webauthnState)
        result = 31 * result + contentHashCodeBytes(webauthnCredential)
        result = 31 * result + baseHashCode()
        return result
    }
}
