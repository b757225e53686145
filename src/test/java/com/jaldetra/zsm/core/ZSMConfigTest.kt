package com.jaldetra.zsm.core

import com.jaldetra.zsm.crypto.MPCAlgorithm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ZSMConfigTest {
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun readsRequiredFieldsAndDefaults() {
        val config = ZSMConfig(json("host_url" to " https://mpc.example ", "application_id" to "app", "consumer_id" to "user"))

        assertEquals("https://mpc.example", config.hostUrl)
        assertEquals("app", config.applicationId)
        assertEquals("user", config.consumerId)
        assertNull(config.authenticationHost)
        assertNull(config.apiKey)
        assertNull(config.identityId)
        assertEquals(30000u, config.requestTimeoutMS)
        assertEquals(0u, config.retryCount)
        assertEquals(LogLevel.DEBUG, config.logLevel)
        assertEquals(MPCAlgorithm.ECDSAP256, config.mpcAlgorithm)
    }

    @Test
    fun refusesAMissingOrBlankRequiredField() {
        val noConsumer = assertThrows(IllegalArgumentException::class.java) {
            ZSMConfig(json("host_url" to "https://mpc.example", "application_id" to "app"))
        }
        assertEquals("consumer_id is required", noConsumer.message)
        val blankHost = assertThrows(IllegalArgumentException::class.java) {
            ZSMConfig(json("host_url" to "  ", "application_id" to "app", "consumer_id" to "user"))
        }
        assertEquals("host_url is required", blankHost.message)
    }
}
