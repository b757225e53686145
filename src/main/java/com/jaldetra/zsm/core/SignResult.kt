package com.jaldetra.zsm.core

/**
 * Structured result for native sign interop calls.
 */
data class SignResult(
    val signature: ByteArray?,
    val keyset: ByteArray?,
    val publicKey: ByteArray?,
    val metadata: ByteArray?,
    val error: ByteArray?,
    val trace: ByteArray?
)
