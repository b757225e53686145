/*
 * Groups an alias, data and iv strings as one immutable value.
 */
package com.jaldetra.zsm.utils

data class DecryptionSecret(
    val alias: String,
    val data: String,
    val iv: String,
)
