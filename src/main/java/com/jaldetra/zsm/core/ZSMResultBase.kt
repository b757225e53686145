/*
 * Holds a result's raw byte payloads and a mutable trace ID; errorMessage and error are decoded
 * from errorData afresh on every read, and subclasses use baseEquals and baseHashCode to compare
 * the arrays by content.
 */
package com.jaldetra.zsm.core

/**
 * Base class for ZSM operation results.
 */
open class ZSMResultBase(
    val metadata: ByteArray?,
    val traceMap: ByteArray?,
    var traceId: String?,
    protected val errorData: ByteArray?
) {
    val errorMessage: String?
        get() = errorData?.let { String(it) }

    /**
     * Null whenever errorData is null, so a non-null error means error bytes were set.
     */
    val error: ZSMError?
        get() = errorMessage?.let { ZSMError(it, traceId) }

    protected fun baseEquals(other: ZSMResultBase): Boolean {
        return contentEqualsBytes(metadata, other.metadata) &&
               contentEqualsBytes(traceMap, other.traceMap) &&
               traceId == other.traceId &&
               contentEqualsBytes(errorData, other.errorData)
    }

    /**
     * Null arrays and a null traceId each add 0, keeping the hash consistent with baseEquals.
     */
    protected fun baseHashCode(): Int {
        var result = contentHashCodeBytes(metadata)
        result = 31 * result + contentHashCodeBytes(traceMap)
        result = 31 * result + (traceId?.hashCode() ?: 0)
        result = 31 * result + contentHashCodeBytes(errorData)
        return result
    }

    protected fun contentEqualsBytes(a: ByteArray?, b: ByteArray?): Boolean {
        return when {
            // The same reference, including both being null, counts as equal.
            a === b -> true
            a == null || b == null -> false
            else -> a.contentEquals(b)
        }
    }

    protected fun contentHashCodeBytes(bytes: ByteArray?): Int {
        return bytes?.contentHashCode() ?: 0
    }

    @JvmName("contentEqualsBytesOf")
    protected fun ByteArray?.contentEqualsBytes(other: ByteArray?) = contentEqualsBytes(this, other)

    @JvmName("contentHashCodeBytesOf")
    protected fun ByteArray?.contentHashCodeBytes() = contentHashCodeBytes(this)
}
