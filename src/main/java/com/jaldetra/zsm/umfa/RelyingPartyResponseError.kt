/*
 * Error for a non-2xx HTTP reply. It keeps the status code and is always coded
 * RELYING_PARTY_INVALID_RESPONSE.
 */
package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.ZSMErrorCode

class RelyingPartyResponseError(
    val responseCode: Int,
    message: String,
    traceId: String?
) : RelyingPartyError(
    message,
    ZSMErrorCode.RELYING_PARTY_INVALID_RESPONSE,
    traceId
)
