/*
 * One short example of the library, doing what an app does. Run it under Robolectric with
 *   mvn -B test -Dtest=ZsmExample
 * First it does the host's part: the device keystore (its stand-in here) is installed, and the
 * stand-in relying party and MPC service is started on 127.0.0.1. It prints each step's result.
 */
package example

import android.os.Looper
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.crypto.CryptoClient
import com.jaldetra.zsm.umfa.UMFAClient
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ZsmExample {

    /** Starts an asynchronous call and idles the main looper until its callback has run. */
    private fun <T> waitFor(start: ((T) -> Unit) -> Unit): T {
        var result: Any? = Unset
        start { result = it }
        val deadline = System.currentTimeMillis() + 60_000
        while (result === Unset && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private object Unset

    private fun hex(bytes: ByteArray?) = bytes?.joinToString("") { "%02x".format(it) }?.take(32) + "..."

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        StandInServer("example-api-key").use { server ->
            val json = """{"host_url": "${server.url}", "authentication_host": "${server.url}",
                "api_key": "example-api-key", "application_id": "com.example.app", "consumer_id": "example-consumer"}"""

            val crypto = CryptoClient(context, ZSMConfig(JSONObject(json)))
            waitFor { done -> crypto.generateKey { ok, _, error -> done(println("generateKey: success=$ok error=${error?.message}")) } }
            val signed = waitFor { done ->
                crypto.generateSignature("Hello, ZSM") { signature, publicKey, metadata, error ->
                    println("generateSignature: signature=${hex(signature)} publicKey=${hex(publicKey)} metadata=$metadata error=${error?.message}")
                    done(Pair(signature!!, publicKey))
                }
            }
            waitFor { done ->
                crypto.verifySignature(signed.first, "Hello, ZSM", signed.second) { valid, _, error ->
                    done(println("verifySignature: valid=$valid error=${error?.message}"))
                }
            }

            val umfa = UMFAClient(context, ZSMConfig(JSONObject(json)))
            waitFor { done ->
                umfa.enroll("alice") { credential, _, error ->
                    done(println("enroll alice: credential id=${credential?.optString("rawId")} error=${error?.message}"))
                }
            }
            waitFor { done ->
                umfa.checkEnrollment("alice") { credential, _, error ->
                    done(println("checkEnrollment alice: enrolled=${credential != null} rawId=${credential?.optString("rawId")} error=${error?.message}"))
                }
            }
            waitFor { done ->
                umfa.authenticate("alice") { assertion, _, error ->
                    val response = assertion?.optJSONObject("response")
                    done(println("authenticate alice: credential id=${assertion?.optString("rawId")} " +
                        "signature=${response?.optString("signature")?.take(32)}... error=${error?.message}"))
                }
            }
            waitFor { done ->
                umfa.unenroll("alice") { ok, _, error -> done(println("unenroll alice: success=$ok error=${error?.message}")) }
            }
            waitFor { done ->
                umfa.checkEnrollment("alice") { credential, _, error ->
                    done(println("checkEnrollment alice: enrolled=${credential != null} error=${error?.message}"))
                }
            }
        }
    }
}
