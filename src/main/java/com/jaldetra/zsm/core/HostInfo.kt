package com.jaldetra.zsm.core

/**
 * The private constructor means instances can only be created from code inside this class.
 */
data class HostInfo private constructor(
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
