package com.jaldetra.zsm.core

import org.json.JSONObject

/**
 * JSON callback interface.
 */
fun interface ZSMJSONCallback {
    /**
     * Callback to receive the result as a JSON object.
     * @param result The result data as a JSON object (may be null on error)
     * @param metadata Optional additional metadata
     * @param error Optional error information (only present on failure)
     */
    fun onComplete(
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    )
}
