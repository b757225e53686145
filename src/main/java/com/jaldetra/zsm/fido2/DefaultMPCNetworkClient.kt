/*
 * Sends one MPC round to the host's /api/mpc_round endpoint as a JSON POST and hands back the
 * parsed reply or an error. Each call does its blocking HTTP work on a new background thread and
 * logs the request and the response. It then posts the outcome to the main thread through one
 * shared Handler. A 200 reply whose body is a JSON object yields that object, and any other
 * status, an unparsable body or a thrown exception yields a ZSMError.
 */
package com.jaldetra.zsm.fido2

import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Default implementation using HttpURLConnection for HTTP requests
 */
class DefaultMPCNetworkClient(
    private val hostUrl: String,
    private val apiKey: String? = null
) : MPCNetworkClient {

    /**
     * Bound to the main looper, so every completion below runs on the main thread and not on the
     * worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun performMPCRound(
        mpcRequest: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        // HttpURLConnection blocks, so each call gets its own fresh thread, and nothing here
        // limits how many of them run at once.
        Thread {
            try {
                // Build URL for MPC round endpoint
                val endpoint = "/api/mpc_round"
                // The path is appended with no separator added or trimmed, so hostUrl plus path
                // must form a valid URL; otherwise URL throws, and the outer catch reports a
                // network error.
                val fullURL = "$hostUrl$endpoint"
                val url = URL(fullURL)

                // Create connection
                val connection = url.openConnection() as HttpURLConnection

                // Detailed request logging
                ZSMLogger.log("[HTTP] === MPC Request ===", LogLevel.DEBUG)
                ZSMLogger.log("[HTTP] URL: $url", LogLevel.DEBUG)
                ZSMLogger.log("[HTTP] Method: POST", LogLevel.DEBUG)

                connection.requestMethod = "POST"

                // Set headers
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")

                // With no key, no Authorization header is sent at all.
                if (apiKey != null) {
                    connection.setRequestProperty("Authorization", "Bearer $apiKey")
                    // The key itself is kept out of the log, here and in the header dump below.
                    ZSMLogger.log("[HTTP] Authorization: Bearer [API_KEY]", LogLevel.DEBUG)
                }

                // doOutput must be set before the body is written, and the 30000 ms limits apply
                // separately to connecting and to reading.
                connection.doOutput = true
                connection.connectTimeout = 30000
                connection.readTimeout = 30000

                // Log request headers
                ZSMLogger.log("[HTTP] Request Headers:", LogLevel.DEBUG)
                // Request properties can only be read before the connection opens, so this dump
                // must stay ahead of the body write below.
                connection.requestProperties.forEach { (key, values) ->
                    val shown = if (key.equals("Authorization", ignoreCase = true)) "Bearer [API_KEY]" else values.joinToString(", ")
                    ZSMLogger.log("[HTTP] - $key: $shown", LogLevel.DEBUG)
                }

                // Write request body
                val jsonString = mpcRequest.toString()
                ZSMLogger.log("[HTTP] Request Body: $jsonString", LogLevel.DEBUG)
                ZSMLogger.log("[HTTP] Request Body Size: ${jsonString.length} characters", LogLevel.DEBUG)

                // Opening the output stream connects, and use closes the stream once the UTF-8
                // bytes are written.
                connection.outputStream.use { outputStream ->
                    outputStream.write(jsonString.toByteArray(Charsets.UTF_8))
                }

                // Get response
                val responseCode = connection.responseCode
                ZSMLogger.log("[HTTP] === MPC Response ===", LogLevel.DEBUG)
                ZSMLogger.log("[HTTP] Response Code: $responseCode", LogLevel.DEBUG)
                ZSMLogger.log("[HTTP] Response Message: ${connection.responseMessage}", LogLevel.DEBUG)

                // Log response headers
                ZSMLogger.log("[HTTP] Response Headers:", LogLevel.DEBUG)
                connection.headerFields.forEach { (key, values) ->
                    ZSMLogger.log("[HTTP] - ${key ?: "Status"}: ${values.joinToString(", ")}", LogLevel.DEBUG)
                }

                // Only 200 counts as success, so other 2xx codes such as 201 or 204 take the error
                // branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream: InputStream = connection.inputStream
                    val responseStr = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

                    ZSMLogger.log("[HTTP] Response Body: $responseStr", LogLevel.DEBUG)
                    ZSMLogger.log("[HTTP] Response Body Size: ${responseStr.length} characters", LogLevel.DEBUG)

                    try {
                        // The body must be a JSON object; an array, empty text or malformed data
                        // throws here and is reported as an invalid JSON response, not a network
                        // error.
                        val responseJSON = JSONObject(responseStr)
                        ZSMLogger.log("[HTTP] Response parsed successfully as JSON", LogLevel.DEBUG)
                        mainHandler.post {
                            completion(responseJSON, null)
                        }
                    } catch (jsonError: Exception) {
                        ZSMLogger.log("[HTTP] Failed to parse response as JSON: ${jsonError.message}", LogLevel.ERROR)
                        mainHandler.post {
                            completion(null, ZSMError("Invalid JSON response: ${jsonError.message}"))
                        }
                    }
                } else {
                    val errorStream = connection.errorStream
                    // errorStream can be null when the server sent no body, and then the text
                    // falls back to, for example, "HTTP 503", giving "MPC round failed: HTTP 503 -
                    // HTTP 503".
                    val errorStr = errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $responseCode"

                    ZSMLogger.log("[HTTP] Error Response Body: $errorStr", LogLevel.ERROR)
                    ZSMLogger.log("[HTTP] Error Response Size: ${errorStr.length} characters", LogLevel.ERROR)

                    mainHandler.post {
                        completion(null, ZSMError("MPC round failed: HTTP $responseCode - $errorStr"))
                    }
                }
            } catch (e: Exception) {
                // Covers failures anywhere from building the URL to reading the reply, such as
                // timeouts; a null e.message shows up as "null" in the error text.
                ZSMLogger.log("[HTTP] Network Exception: ${e.javaClass.simpleName} - ${e.message}", LogLevel.ERROR)
                ZSMLogger.log("[HTTP] Exception Stack Trace: ${e.stackTrace.joinToString("\n")}", LogLevel.ERROR)
                mainHandler.post {
                    completion(null, ZSMError("MPC round network error: ${e.message}"))
                }
            }
        }.start()
    }
}
