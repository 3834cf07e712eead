/*
 * Checks where events go: AppsFlyer events appear in console output caught by swapping System.out,
 * debug mode flushes buffered log lines into the log file, and operation events reach the test
 * server.
 */
package voyage

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class EventJobsTest : SdkTestBase() {

    @Test
    fun appsflyerEventsReachAppsflyer() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // finally restores the real console even when a call throws, so later tests still print.
        System.setOut(PrintStream(out, true))
        try {
            bridge.reportRegisterComplete("user-9")
            bridge.logEvent("level_up", """{"lv":3}""")
        } finally {
            System.setOut(console)
        }
        // af_userid carries the argument while af_openid stays empty.
        assertTrue(out.toString().contains("AppsFlyer logEvent af_complete_registration {af_openid=, af_userid=user-9}"))
        assertTrue(out.toString().contains("AppsFlyer logEvent level_up {lv=3}"))
    }

    @Test
    fun debugEnableFlushesTheLogFile() {
        // nanoTime makes the marker unique, so an earlier run's log text cannot satisfy the check.
        val marker = "marker-${System.nanoTime()}"
        bridge.logEvent(marker, "{}")
        val log = File(RuntimeEnvironment.getApplication().filesDir, "log4j/voyage-log")
        // Before setDebugEnable the marker is still buffered, not in the file.
        assertFalse(log.readText().contains(marker))
        bridge.setDebugEnable()
        assertTrue(log.readText().contains(marker))
    }

    @Test
    fun operationEventsReachTheServer() {
        // Counting first means only events recorded after this point are checked.
        val before = server.events().size
        guest()
        call { purchase("buy", "gem_60", "cp-events", "{}") }
        call { logout("out") }
        val keys = listOf("init_success", "register_success", "create_order_success", "purchase_failed")
        // Events are uploaded asynchronously, so idleUntil keeps polling until all four keys have
        // arrived.
        assertTrue(idleUntil { server.events().drop(before).map { it["behaviorKey"] }.containsAll(keys) })
    }
}
