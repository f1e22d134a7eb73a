/*
 * Shared by the tests: the stand-ins' address (stubs/start), a fresh Store for each test, the
 * panel's demo account as source, and a wait that runs the main looper while background threads
 * post their results to it.
 */
package nl.torvelix

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

const val PANEL = "http://127.0.0.1:8090"

/** Store keeps the first SharedPreferences it gets, and each test has a new application. */
fun freshStore() {
    Store.sp = RuntimeEnvironment.getApplication().getSharedPreferences("torvelix", 0)
    Store.playing = emptyList()
}

fun xtreamSource(pass: String = "geheim") {
    Store.type = "xtream"; Store.server = PANEL; Store.user = "demo"; Store.pass = pass
}

fun until(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        idle(20)
    }
}

/** Runs the main looper, its clock moved on by ms (layout passes and delayed posts). */
fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
