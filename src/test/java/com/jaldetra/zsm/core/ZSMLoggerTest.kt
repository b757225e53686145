package com.jaldetra.zsm.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZSMLoggerTest {
    private val lines = mutableListOf<Pair<LogLevel, String>>()

    @Before
    fun capture() = ZSMLogger.setLogFunction { level, line -> lines += level to line }

    @After
    fun restore() {
        ZSMLogger.setLogFunction(null)
        ZSMLogger.setLogLevel(LogLevel.INFO)
    }

    @Test
    fun levelFilterKeepsOnlyTheSevereEnoughForTheFunction() {
        ZSMLogger.setLogLevel(LogLevel.WARN)

        ZSMLogger.log("hidden", level = LogLevel.INFO)
        ZSMLogger.log("shown", 42, level = LogLevel.ERROR)
        ZSMLogger.log("positional level", LogLevel.ERROR)
        ZSMLogger.log(arrayOf("array", "form"), LogLevel.WARN)

        assertEquals(3, lines.size)
        assertEquals(LogLevel.ERROR, lines[0].first)
        assertTrue(lines[0].second.endsWith("level [ERROR] shown 42"))
        assertTrue(lines[1].second.endsWith("level [ERROR] positional level"))
        assertTrue(lines[2].second.endsWith("level [WARN] array form"))
    }

    @Test
    fun traceIdInTheMessageWins() {
        ZSMLogger.setLogLevel(LogLevel.DEBUG)

        ZSMLogger.log("[TID:abc-1] started", traceId = "other")
        ZSMLogger.log("step traceId=xyz-2", level = LogLevel.INFO)

        assertTrue(lines[0].second.endsWith("[TID:abc-1] started"))
        assertTrue(lines[1].second.endsWith("[TID:xyz-2] step"))
        assertEquals("abc-1", ZSMLogger.extractTraceId("x traceId=zzz [TID:abc-1]"))
    }

    @Test
    fun traceDataIsLoggedLineByLine() {
        ZSMLogger.setLogLevel(LogLevel.TRACE)

        ZSMLogger.logTraceData("first\n\nsecond".toByteArray(), "t-1")

        assertEquals(
            listOf("Processing trace data from Rust", "Trace data preview: first\n\nsecond", "Processing 3 trace lines", "first", "second"),
            lines.map { it.second.substringAfter("[TID:t-1] ") })
    }
}
