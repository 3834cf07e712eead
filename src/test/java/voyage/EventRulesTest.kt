/*
 * Checks how LOGIN_FAILED operation events reach the stub server. In cache mode they collect in
 * the key-value cache under dataCollectionList until ten are queued, and then all of them go up.
 * Without cache mode each event is sent at once. An upload that fails puts its events back in the
 * cache, and checkOperationEvents... checkCachedEvents resends them. Every event carries a
 * per-instance tag built from the nano clock, so the counts ignore events that init or other tests
 * send.
 */
package voyage

import app.sdk.core.event.OperationEvent
import app.sdk.core.util.KeyValueCache
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.model.DataCollectionRequestRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.server.VoyageServer

class EventRulesTest : SdkTestBase() {

    private val tag = "event-" + System.nanoTime()
    private val start = System.currentTimeMillis()

    private fun cached() =
        KeyValueCache.get<List<DataCollectionRequestRes>>(KeyValueCache.storage(), "dataCollectionList").orEmpty()

    private fun report(cache: Boolean = true) =
        OperationEventBusiness.reportEvent(OperationEvent.LOGIN_FAILED, OperationEventBusiness.uploadArgument(7, tag, cache))

    private fun onServer() = server.events().count { it["msg"] == tag }

    @Before
    fun initSdk() {
        init()
    }

    @Test
    fun cachedBelowTenAndSentAtTen() {
        repeat(9) { report() }
        assertEquals(9, cached().count { it.msg == tag })
        report()
        // The tenth report crosses the threshold: the nine cached events plus this one, ten in
        // all, must reach the server, and the cache is then empty.
        assertTrue(idleUntil { onServer() == 10 })
        assertTrue(cached().isEmpty())
    }

    @Test
    fun sentAtOnceWithoutCacheMode() {
        report(cache = false)
        assertTrue(idleUntil { onServer() == 1 })
        assertTrue(cached().isEmpty())
    }

    @Test
    fun failedUploadIsCachedAgain() {
        // init's own upload must land first, so that only this test's upload fails
        assertTrue(idleUntil { server.events().any { it["behaviorKey"] == "init_success" && it["time"] as Long >= start } })
        server.stop()
        try {
            report(cache = false)
            // cached while the failing upload is in flight: its answer waits for the main looper
            report()
            assertTrue(idleUntil { cached().count { it.msg == tag } == 2 })
        } finally {
            // Starts the server again on the same port the companion used, so the resend below and
            // the later tests in this class reach it.
            server = VoyageServer.start(18080)
        }
        // Resends the two tagged events that the failed round left in the cache, now that the
        // server answers again.
        OperationEventBusiness.checkCachedEvents()
        assertTrue(idleUntil { onServer() == 2 })
    }
}
