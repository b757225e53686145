/*
 * Converts org.json values to plain maps and lists, parses and builds key:value strings, and
 * derives a version-4-shaped UUID from a string's hash. The JSON converters recurse into nested
 * objects and arrays.
 */
package com.jaldetra.zsm.utils

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = this.get(it)) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toList()
        else -> value
    }
}

internal fun JSONArray.toList(): List<Any?> = (0 until length()).map {
    when (val value = this.get(it)) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toList()
        else -> value
    }
}

/**
 * Only lines with exactly one colon yield an entry, trimmed of spaces, quotes and braces; a
 * repeated key keeps its last value.
 */
internal fun String.toMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()

    this.split("\n").forEach {
        val arr = it.split(":").map { it.trim() }.map { it.trim('\"', '{', '}') }
        if (arr.size == 2) {
            map[arr[0]] = arr[1]
        }
    }

    return map
}

/**
 * The same string and algorithm always give the same UUID, built from the first 16 bytes of the
 * UTF-8 digest.
 */
internal fun String.toUUID(algorithm: String = "SHA-512"): UUID {
    val md: MessageDigest = MessageDigest.getInstance(algorithm)
    val digest: ByteArray = md.digest(this.toByteArray())

    val buffer = ByteBuffer.wrap(digest, 0, 16);

    var msb = buffer.long;
    var lsb = buffer.long;

    // Clear the version nibble of msb and set it to 4.
    msb = (((0xFFFFFFFFL shl 32) or 0xFFFF0FFFL) and msb) or 0x4000L ;

    // Set the top bit of lsb for the variant.
    lsb = (0x7FFFFFFFFFFFFFFFL and lsb) or Long.MIN_VALUE;

    return UUID(msb, lsb);
}

internal fun Map<String, String>.toArray(): Array<String> =
    this.map { "${it.key}:${it.value}" }.toTypedArray()

/**
 * Keys whose optString is empty are left out.
 */
internal fun JSONObject.toArray(): Array<String> =
    keys().asSequence().filter { optString(it).isNotEmpty() }
        .map { "$it:${optString(it)}" }.toList().toTypedArray()
