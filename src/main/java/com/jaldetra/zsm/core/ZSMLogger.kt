package com.jaldetra.zsm.core

import android.util.Log
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.regex.Pattern

/**
 * Centralized logging system for ZSMPlatform
 */
object ZSMLogger {
    @JvmStatic
    var logLevel: LogLevel = LogLevel.INFO
        private set

    @JvmStatic
    var logFunction: ((LogLevel, String) -> Unit)? = null
        private set

    @JvmStatic
    fun setLogFunction(logger: ((LogLevel, String) -> Unit)?) {
        logFunction = logger
    }

    @JvmStatic
    fun overrideLogger(logger: ((LogLevel, String) -> Unit)?) {
        setLogFunction(logger)
    }

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /**
     * Generate a unique trace ID for correlation across threads/services
     */
    @JvmStatic
    fun generateTraceId(): String = UUID.randomUUID().toString()

    /**
     * Format a message with trace ID for consistent logging across components
     * 
     * @param traceId The unique trace ID for correlation
     * @param message The message to format with trace context
     * @return Message with trace ID prefix for consistent logging
     */
    @JvmStatic
    fun formatTraceMessage(traceId: String?, message: String): String {
        // Any "[TID:" already in the text suppresses the prefix, even when that ID differs from
        // traceId.
        return if (traceId != null) {
            // Check if message already contains trace ID to avoid duplication
            if (message.contains("[TID:")) {
                message
            } else {
                "[TID:$traceId] $message"
            }
        } else {
            message
        }
    }

    /**
     * Extract trace ID from a message for forwarding
     * 
     * @param message The message to extract trace ID from
     * @return The extracted trace ID, or null if not found
     */
    @JvmStatic
    fun extractTraceId(message: String): String? {
        // Check for trace ID in various formats
        val patterns = listOf(
            // [TID:abc123] format
            Pattern.compile("\\[TID:([^\\]]+)\\]"),
            // traceId=abc123 format
            Pattern.compile("traceId=([^\\s]+)"),
            // TID: abc123 format
            Pattern.compile("TID:\\s*([^\\s\\)]+)")
        )
        
        for (pattern in patterns) {
            val matcher = pattern.matcher(message)
            if (matcher.find()) {
                // Patterns are tried in order and the first match wins, so a bracketed [TID:...]
                // beats traceId= found elsewhere in the same message.
                return matcher.group(1)
            }
        }
        
        return null
    }

    @JvmStatic
    fun log(
        vararg args: Any,
        level: LogLevel = LogLevel.DEBUG,
        traceId: String? = null,
    ) {
        // Filtering happens before any formatting, so suppressed levels cost no regex or timestamp
        // work.
        if (level.value < logLevel.value) return

        // Extract message and any existing trace ID
        val rawMessage = args.joinToString(" ")
        // A trace ID already embedded in the text beats the traceId argument.
        val extractedTraceId = extractTraceId(rawMessage)
        
        // A trace ID embedded in the message takes precedence over the one passed in
        val finalTraceId = extractedTraceId ?: traceId
        
        // Auto-generate trace ID for trace-level logs if not provided
        val actualTraceId = if (level == LogLevel.TRACE && finalTraceId == null) {
            generateTraceId()
        } else {
            finalTraceId
        }

        // The pattern writes a literal Z, so the time is taken in UTC.
        val iso8601Formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(iso8601Formatter)

        // Build final message with trace ID if present
        val message = if (actualTraceId != null) {
            // If we extracted trace ID from raw message, don't duplicate it
            val cleanMessage = if (extractedTraceId != null) {
                // Strips the embedded marker so the trace ID appears once, in the standard
                // [TID:...] slot; a "TID:" form with different spacing is left in place.
                rawMessage.replace("[TID:$extractedTraceId]", "")
                    .replace("traceId=$extractedTraceId", "")
                    .replace("TID: $extractedTraceId", "")
                    .trim()
            } else {
                rawMessage
            }
            "ZSM [$timestamp] level [${level}] [TID:${actualTraceId}] $cleanMessage"
        } else {
            "ZSM [$timestamp] level [${level}] $rawMessage"
        }

        // A custom log function fully replaces Android logging; nothing reaches logcat while one
        // is set.
        if (logFunction != null) {
            logFunction?.invoke(level, message)
        } else {
            // Fallback to Android logging
            when (level) {
                LogLevel.TRACE -> Log.v("ZSM", message)
                LogLevel.DEBUG -> Log.d("ZSM", message)
                LogLevel.INFO -> Log.i("ZSM", message)
                LogLevel.WARN -> Log.w("ZSM", message)
                LogLevel.ERROR -> Log.e("ZSM", message)
                LogLevel.FATAL -> Log.wtf("ZSM", message)
            }
        }
    }

    /**
     * Logs one message; the form that callers use with a named `message` or a positional level.
     */
    @JvmStatic
    fun log(message: String, level: LogLevel = LogLevel.DEBUG, traceId: String? = null) =
        log(*arrayOf<Any>(message), level = level, traceId = traceId)

    /**
     * Logs the parts as one line; the form that callers use with an array and a positional level.
     */
    @JvmStatic
    fun log(args: Array<String>, level: LogLevel) = log(*args, level = level)

    @JvmStatic
    fun logTraceData(traceData: ByteArray?, traceId: String? = null) {
        // An ID is generated even when no data follows, so the "no data" log line still carries an
        // ID.
        val effectiveTraceId = traceId ?: generateTraceId()
        log("Processing trace data from Rust", level = LogLevel.TRACE, traceId = effectiveTraceId)
        
        traceData?.let { data ->
            if (data.isNotEmpty()) {
                try {
                    // Decodes with the platform default charset, UTF-8 on Android.
                    val traceString = String(data)
                    // Extract trace ID from the data if present
                    val extractedTraceId = if (traceId == null) {
                        val traceIdRegex = "trace_id:([^\\s]+)".toRegex()
                        traceIdRegex.find(traceString)?.groupValues?.get(1)?.also { tid ->
                            log("Extracted trace ID from data: $tid", level = LogLevel.TRACE, traceId = effectiveTraceId)
                        }
                    } else null
                    
                    // Use extracted trace ID if it looks like a proper UUID (32+ chars)
                    val finalTraceId = if (extractedTraceId != null && extractedTraceId.length >= 32) {
                        extractedTraceId.also { tid ->
                            log("Using extracted trace ID", level = LogLevel.TRACE, traceId = tid)
                        }
                    } else effectiveTraceId
                    
                    // For example, 120 characters of data log as the first 50 followed by "...".
                    val preview = if (traceString.length > 50) "${traceString.take(50)}..." else traceString
                    log("Trace data preview: $preview", level = LogLevel.TRACE, traceId = finalTraceId)
                    val lines = traceString.split("\n")
                    log("Processing ${lines.size} trace lines", level = LogLevel.TRACE, traceId = finalTraceId)
                    
                    // Process each line of trace data with proper trace ID
                    lines.forEach { line ->
                        if (line.isNotEmpty()) {
                            log(line, level = LogLevel.TRACE, traceId = finalTraceId)
                        }
                    }
                } catch (e: Exception) {
                    log("Error processing trace data: ${e.message}", level = LogLevel.ERROR, traceId = effectiveTraceId)
                }
            } else {
                log("No trace data to process", level = LogLevel.TRACE, traceId = effectiveTraceId)
            }
        } ?: log("No trace data to process", level = LogLevel.TRACE, traceId = effectiveTraceId)
    }
}
