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

    @Test
    fun readsOptionalFieldsAndNamesInAnyCase() {
        val config = ZSMConfig(json("host_url" to "h", "application_id" to "a", "consumer_id" to "c",
            "authentication_host" to "https://rp.example", "api_key" to "k", "identity_id" to "i",
            "application_environment" to "staging", "headers" to JSONObject().put("X-Team", "zsm"),
            "request_timeout_ms" to 5000, "retry_count" to 3, "perform_network_health_check" to true,
            "log_level" to "warn", "mpc_algorithm" to "Rsa3072"))

        assertEquals("https://rp.example", config.authenticationHost)
        assertEquals("staging", config.applicationEnvironment)
        assertEquals("zsm", config.headers?.getString("X-Team"))
        assertEquals(5000u, config.requestTimeoutMS)
        assertEquals(3u, config.retryCount)
        assertEquals(true, config.performNetworkHealthCheck)
        assertEquals(LogLevel.WARN, config.logLevel)
        assertEquals(MPCAlgorithm.RSA3072, config.mpcAlgorithm)
        val unknown = ZSMConfig(json("host_url" to "h", "application_id" to "a", "consumer_id" to "c",
            "log_level" to "verbose", "mpc_algorithm" to "ed25519"))
        assertEquals(LogLevel.DEBUG, unknown.logLevel)
        assertEquals(MPCAlgorithm.ECDSAP256, unknown.mpcAlgorithm)

        val again = ZSMConfig(config.toJson())

        assertEquals(config.toString(), again.toString())
        assertEquals(5000u, again.requestTimeoutMS)
        assertEquals(3u, again.retryCount)
        assertEquals(MPCAlgorithm.RSA3072, again.mpcAlgorithm)
        assertEquals("i", again.identityId)
    }
}
