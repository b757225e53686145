/*
 * Callback that delivers a signing result (signature, public key and metadata) or an error.
 */
package com.jaldetra.zsm.crypto

import com.jaldetra.zsm.core.ZSMError

/**
 * Callback interface for signing completion
 */
fun interface SignCompletionHandler {
    fun onComplete(signature: ByteArray?, publicKey: ByteArray?, metadata: Map<String, String>?, error: ZSMError?)
}
