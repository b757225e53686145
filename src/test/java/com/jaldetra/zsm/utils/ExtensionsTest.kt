package com.jaldetra.zsm.utils

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ExtensionsTest {

    @Test
    fun toUUIDIsStableAndOfVersion4() {
        val uuid = "com.example.app-consumer".toUUID()

        assertEquals(uuid, "com.example.app-consumer".toUUID())
        assertEquals(4, uuid.version())
        assertNotEquals(uuid, "com.example.app-consumer2".toUUID())
    }

    @Test
    fun stringToMapKeepsLinesWithOneColon() {
        assertEquals(mapOf("algorithm" to "ECDSAP256", "id" to "42"),
            "algorithm: ECDSAP256\n\"id\": \"42\"\ntime: 12:30\nplain".toMap())
    }

    @Test
    fun jsonToArrayLeavesOutEmptyValues() {
        assertArrayEquals(arrayOf("a:1"), JSONObject().put("a", "1").put("b", "").toArray())
    }
}
