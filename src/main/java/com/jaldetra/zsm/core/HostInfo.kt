/*
 * Carries per-host connection settings such as URL, headers, timeout, retry count, trace ID and
 * log level.
 */
package com.jaldetra.zsm.core

data class HostInfo(
    val hostUrl: String,
    val authenticationHost: String?,
    val origin: String?,
    val headers: Array<String>,
    val metadata: Array<String>,
    val requestTimeoutMS: UInt,
    val retryCount: UInt,
    val traceId: String,
    val logLevel: Int
)
