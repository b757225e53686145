/*
 * Contract for sending one MPC round request and returning its JSON reply or an error.
 */
package com.jaldetra.zsm.fido2

import com.jaldetra.zsm.core.ZSMError
import org.json.JSONObject

/**
 * Protocol for performing MPC rounds
 */
interface MPCNetworkClient {
    fun performMPCRound(
        mpcRequest: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    )
}
