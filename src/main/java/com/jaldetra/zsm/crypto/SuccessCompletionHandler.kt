package com.jaldetra.zsm.crypto

import com.jaldetra.zsm.core.ZSMError

/**
 * Callback interface for success/failure completion
 */
fun interface SuccessCompletionHandler {
    /**
     * Success may be false with a null error, so check both before relying on metadata.
     */
    fun onComplete(success: Boolean, metadata: Map<String, String>?, error: ZSMError?)
}
