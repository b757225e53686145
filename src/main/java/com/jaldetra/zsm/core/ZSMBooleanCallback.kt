package com.jaldetra.zsm.core

/**
 * Callback interface for boolean operations with optional ZSMError and metadata.
 */
fun interface ZSMBooleanCallback {
    /**
     * Called when the operation completes.
     * 
     * @param success True if operation succeeded, false otherwise.
     * @param metadata Optional metadata map.
     * @param error Optional ZSMError if operation failed.
     */
    fun onComplete(success: Boolean, metadata: Map<String, String>?, error: ZSMError?)
}
