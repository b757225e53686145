/*
 * Error type for failures while talking to the relying party. A null code falls back to
 * RELYING_PARTY_ERROR.
 */
package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import java.util.UUID

open class RelyingPartyError(
    message: String,
    code: ZSMErrorCode?,
    traceId: String?
) : ZSMError(
    message,
    code ?: ZSMErrorCode.RELYING_PARTY_ERROR,
    traceId
) {
    /**
     * Wraps an exception, using a fixed message when it has none. If no trace ID is given, a
     * random UUID is used.
     */
    constructor(err: Exception, traceId: String? = UUID.randomUUID().toString()
    ) : this(
        err.message ?: "Relying party returned an error",
        ZSMErrorCode.RELYING_PARTY_ERROR,
        traceId
    )
}
