package com.jaldetra.zsm.core

import com.jaldetra.zsm.crypto.MPCAlgorithm
import org.json.JSONObject

/**
 * Built from a snake_case JSON object. Throws IllegalArgumentException when host_url,
 * application_id or consumer_id is missing or blank, so a constructed config always has these
 * three.
 */
class ZSMConfig(json: JSONObject) {
    /** The required host URL for the service. */
    var hostUrl: String

    /** Optional authentication host URL. */
    var authenticationHost: String? = null

    /** Optional API key for authentication. */
    var apiKey: String? = null

    /** The application identifier. */
    var applicationId: String

    /** The consumer identifier (required). */
    var consumerId: String

    /** The identity identifier (optional). */
    var identityId: String? = null

    /** The application environment (optional). */
    var applicationEnvironment: String? = null

    /** Additional HTTP headers (optional). */
    var headers: JSONObject? = null

    /** Additional metadata (optional). */
    var metadata: JSONObject? = null

    /** Request timeout in milliseconds (default: 30000). */
    var requestTimeoutMS: UInt = 30000u

    /** Number of retry attempts for failed requests (default: 0). */
    var retryCount: UInt = 0u

    /** Whether to perform network health checks before making requests (default: false). */
    var performNetworkHealthCheck: Boolean = false

    /** Controls the verbosity of SDK logs (default: DEBUG). */
    var logLevel: LogLevel = LogLevel.DEBUG

    /** MPC algorithm to use (default: ECDSAP256). */
    var mpcAlgorithm: MPCAlgorithm = MPCAlgorithm.ECDSAP256

    /**
     * Provider of log output.
     */
    var logging: Any? = null

    init {
        // Required fields with precondition (throws if nil)
        hostUrl = json.optTrimmed("host_url") ?: throw IllegalArgumentException("host_url is required")
        applicationId = json.optTrimmed("application_id") ?: throw IllegalArgumentException("application_id is required")
        consumerId = json.optTrimmed("consumer_id") ?: throw IllegalArgumentException("consumer_id is required")

        // Optional fields with defaults
        requestTimeoutMS = 30000u
        logLevel = LogLevel.DEBUG
        mpcAlgorithm = MPCAlgorithm.ECDSAP256

        // Optional fields
        authenticationHost = json.optTrimmed("authentication_host")
        apiKey = json.optTrimmed("api_key")
        identityId = json.optTrimmed("identity_id")
        // At this point the property is still null, so the fallback keeps it null when the key is
        // absent or blank.
        applicationEnvironment = json.optTrimmed("application_environment")
            ?: this@ZSMConfig.applicationEnvironment

        headers = json.optJSONObject("headers")
        metadata = json.optJSONObject("metadata")

        // Optional fields with defaults
        requestTimeoutMS =
            json.optInt("request_timeout_ms", requestTimeoutMS.toInt()).toUInt()

        retryCount =
            json.optInt("retry_count", retryCount.toInt()).toUInt()

        performNetworkHealthCheck =
            json.optBoolean("perform_network_health_check", performNetworkHealthCheck)

        // A log_level that is absent or blank is passed as null and falls back to DEBUG.
        logLevel = LogLevel.fromStringOrDefault(
            json.optTrimmed("log_level"),
            LogLevel.DEBUG
        )

        mpcAlgorithm = MPCAlgorithm.fromStringOrDefault(
            json.optTrimmed("mpc_algorithm"),
            MPCAlgorithm.ECDSAP256
        )

        // Note: 'logging' is not set from JSON by default.
    }

    /**
     * Uses the same keys the constructor reads. Null optional fields are left out rather than
     * written as JSON null.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()

        obj.put("host_url", hostUrl)

        authenticationHost?.let { obj.put("authentication_host", it) }
        apiKey?.let { obj.put("api_key", it) }

        obj.put("application_id", applicationId)
        obj.put("consumer_id", consumerId)

        identityId?.let { obj.put("identity_id", it) }
        applicationEnvironment?.let { obj.put("application_environment", it) }

        headers?.let { obj.put("headers", it) }
        metadata?.let { obj.put("metadata", it) }

        obj.put("request_timeout_ms", requestTimeoutMS.toLong())
        obj.put("retry_count", retryCount.toLong())
        obj.put("perform_network_health_check", performNetworkHealthCheck)
        obj.put("log_level", logLevel.name)
        obj.put("mpc_algorithm", mpcAlgorithm.name)

        return obj
    }

    override fun toString(): String {
        return toJson().toString()
    }

    // Collects the non-empty trimmed string values of this object.
    private fun JSONObject.toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        keys().forEach { key ->
            val value = optTrimmed(key)
            if (!value.isNullOrEmpty()) {
                map[key] = value
            }
        }
        return map
    }
}

/**
 * optString returns "" for a missing key, which becomes null here. Non-string values come back as
 * their text form, so 42 yields "42".
 */
fun JSONObject.optTrimmed(key: String): String? {
    val value = optString(key).trim()
    return value.takeIf { it.isNotEmpty() }
}
