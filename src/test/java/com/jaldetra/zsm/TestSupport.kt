package com.jaldetra.zsm

import android.app.Application
import android.os.Looper
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/** What the host does before any client is made: the device keystore is there. */
fun application(): Application {
    AndroidKeyStoreProvider.install()
    return RuntimeEnvironment.getApplication()
}

/** A config as an app writes it, for a consumer of its own unless one is given. */
fun config(vararg fields: Pair<String, String>): ZSMConfig {
    val json = JSONObject()
        .put("host_url", "http://127.0.0.1:9")
        .put("application_id", "com.example.app")
        .put("consumer_id", "consumer-${UUID.randomUUID()}")
    fields.forEach { json.put(it.first, it.second) }
    return ZSMConfig(json)
}

/** Waits for the completion that [start] hands on, idling the main looper meanwhile. */
fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
    val result = AtomicReference<T>()
    start { result.set(it) }
    val deadline = System.nanoTime() + 60_000_000_000
    while (result.get() == null) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.nanoTime() < deadline) { "no completion within 60 s" }
        Thread.sleep(2)
    }
    return result.get()
}

data class Outcome<T>(val value: T, val metadata: Map<String, String>?, val error: ZSMError?)

fun awaitFlag(start: ((Boolean, Map<String, String>?, ZSMError?) -> Unit) -> Unit): Outcome<Boolean> =
    await { done -> start { value, metadata, error -> done(Outcome(value, metadata, error)) } }

fun awaitJson(start: ((JSONObject?, Map<String, String>?, ZSMError?) -> Unit) -> Unit): Outcome<JSONObject?> =
    await { done -> start { value, metadata, error -> done(Outcome(value, metadata, error)) } }
