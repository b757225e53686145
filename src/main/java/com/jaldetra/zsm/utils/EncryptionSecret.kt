package com.jaldetra.zsm.utils

/**
 * Unlike DecryptionSecret, this has no iv; equality compares alias and data.
 */
internal data class EncryptionSecret(
    val alias: String,
    val data: String
)
