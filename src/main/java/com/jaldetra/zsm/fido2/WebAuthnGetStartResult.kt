/*
 * Holds the byte outputs of starting a WebAuthn get operation, including sid, public key and
 * WebAuthn state, with value equality over all seven arrays plus the inherited base fields.
 */
package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.core.ZSMResultBase

class WebAuthnGetStartResult(
    val mpcRequest: ByteArray?,
    val doubleEncryptionKey: ByteArray?,
    val sid: ByteArray?,
    val clientState: ByteArray?,
    val publicKey: ByteArray?,
    val webauthnState: ByteArray?,
    val requestOptions: ByteArray?,
    metadata: ByteArray?,
    traceMap: ByteArray?,
    traceId: String?,
    errorData: ByteArray?
) : ZSMResultBase(metadata, traceMap, traceId, errorData) {

    /**
     * Returns the inherited traceMap bytes, not the traceId string.
     */
    fun getTrace(): ByteArray? = traceMap

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebAuthnGetStartResult) return false

        // Results are equal only when all seven arrays and the base fields match through their
        // helpers, so one differing sid makes them unequal.
        return mpcRequest.contentEqualsBytes(other.mpcRequest) &&
                doubleEncryptionKey.contentEqualsBytes(other.doubleEncryptionKey) &&
                sid.contentEqualsBytes(other.sid) &&
                clientState.contentEqualsBytes(other.clientState) &&
                publicKey.contentEqualsBytes(other.publicKey) &&
                webauthnState.contentEqualsBytes(other.webauthnState) &&
                requestOptions.contentEqualsBytes(other.requestOptions) &&
                baseEquals(other)
    }

    /**
     * Folds the field hashes in equals order with multiplier 31; for example, hashes 1, 2 and 3
     * give (1*31+2)*31+3 = 1026, and Int overflow wraps.
     */
    override fun hashCode(): Int {
        var result = mpcRequest.contentHashCodeBytes()
        result = 31 * result + doubleEncryptionKey.contentHashCodeBytes()
        result = 31 * result + sid.contentHashCodeBytes()
        result = 31 * result + clientState.contentHashCodeBytes()
        result = 31 * result + publicKey.contentHashCodeBytes()
        result = 31 * result + webauthnState.contentHashCodeBytes()
        result = 31 * result + requestOptions.contentHashCodeBytes()
        result = 31 * result + baseHashCode()
        return result
    }
}
