/*
 * Pairs a success flag with optional metadata, error and trace bytes.
 */
package com.jaldetra.zsm.core

data class  BoolResult(
    public val success: Boolean,
    public val metadata: ByteArray?,
    public val error: ByteArray?,
    public val trace: ByteArray?
    )
