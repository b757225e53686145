/*
 * Pairs an alias with data strings as one immutable value.
 */
package com.jaldetra.zsm.utils

data class EncryptionSecret(
    val alias: String,
    val data: String
)
