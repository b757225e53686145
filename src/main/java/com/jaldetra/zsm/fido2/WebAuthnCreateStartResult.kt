/*
 * Holds the byte outputs of starting a WebAuthn credential creation, with value equality over all
 * four arrays plus the inherited base fields.
 */
package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.core.ZSMResultBase

class WebAuthnCreateStartResult(
    val mpcRequest: ByteArray?,
    val doubleEncryptionKey: ByteArray?,
    val clientState: ByteArray?,
    val creationOptions: ByteArray?,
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
        if (other !is WebAuthnCreateStartResult) return false

        return mpcRequest.contentEqualsBytes(other.mpcRequest) &&
                doubleEncryptionKey.contentEqualsBytes(other.doubleEncryptionKey) &&
                clientState.contentEqualsBytes(other.clientState) &&
                creationOptions.contentEqualsBytes(other.creationOptions) &&
                baseEquals(other)
    }

    /**
     * Chains the field hashes with 31 in the same order as equals: two hashes a and b give 31*a+b,
     * and Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = mpcRequest.contentHashCodeBytes()
        result = 31 * result + doubleEncryptionKey.contentHashCodeBytes()
        result = 31 * result + clientState.contentHashCodeBytes()
        result = 31 * result + creationOptions.contentHashCodeBytes()
        result = 31 * result + baseHashCode()
        return result
    }
}
