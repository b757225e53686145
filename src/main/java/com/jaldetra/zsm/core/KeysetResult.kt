package com.jaldetra.zsm.core

/**
 * Result from keyset and metadata retrieval operations
 * @property keyset Keyset data as byte array
 * @property metadata Keyset metadata as byte array
 * @property error Error data as byte array
 * @property trace Trace data as byte array
 */
data class KeysetResult(
    val keyset: ByteArray?,
    val metadata: ByteArray?,
    val error: ByteArray?,
    val trace: ByteArray?,
)
