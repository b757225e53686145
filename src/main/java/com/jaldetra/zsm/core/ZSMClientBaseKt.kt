package com.jaldetra.zsm.core

/**
 * Shorthand for [ZSMLogger.log]: the values are joined with spaces into one line.
 */
fun log(vararg args: Any, level: LogLevel = LogLevel.DEBUG, traceId: String? = null) =
    ZSMLogger.log(*args, level = level, traceId = traceId)
