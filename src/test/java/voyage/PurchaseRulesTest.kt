/*
 * Checks how purchase flows end under each Play answer and what the order poller reports. pay()
 * sets the checkout to return a purchase in a given state and lets a test act on it. buy() returns
 * the first Unity reply, which is checked by code and result. verified() asks the server through
 * orderQuery whether an order was paid.
 */
package voyage

import android.os.Handler
import android.os.Looper
import app.login.PurchaseManager
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseRulesTest : SdkTestBase() {

    /**
     * purchaseState comes from the caller: 0 by default, and 4 in the pending case below.
     */
    private fun purchase(product: String, account: String, profile: String, state: Int) = Purchase(
        JSONObject().put("purchaseToken", "token-" + System.nanoTime()).put("productId", product).put("purchaseState", state)
            .put("obfuscatedAccountId", account).put("obfuscatedProfileId", profile).toString(), "")

    private fun pay(state: Int = 0, then: (Purchase) -> Unit = {}) {
        PlayStore.checkout = PlayStore.Checkout { product, _, account, profile -> purchase(product, account, profile, state).also(then) }
    }

    private fun buy(product: String, order: String) = call { purchase("p", product, order, "{}") }

    private fun assertAnswer(code: Int, result: Boolean, reply: JSONObject) {
        assertEquals(code, reply.getInt("code"))
        assertEquals(result, reply.getBoolean("result"))
    }

    private fun verified(order: String) = call { orderQuery("q", order) }.getBoolean("result")

    @Test
    fun duplicateDeliveryWhileVerifyingIsDropped() {
        guest()
        bridge.registerGlobalCallback()
        // Posts a second delivery of the same purchase to the main looper, so it arrives while the
        // first is being verified; half a second later the global callback must still have
        // received nothing.
        pay { duplicate -> Handler(Looper.getMainLooper()).post { PlayStore.deliver(duplicate) } }
        assertAnswer(0, true, buy("gem_60", "o1"))
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(sent().none { it.first == "OnSDKNotificationCallback" })
    }

    @Test
    fun canceledAndPendingAnswerFalseWithoutVerifying() {
        guest()
        // Without pay() the default checkout cancels, which gives code 1 and false. State 4 gives
        // -4001 and false, and o2 is never verified.
        assertAnswer(1, false, buy("gem_60", "o1"))
        pay(state = 4)
        assertAnswer(-4001, false, buy("gem_60", "o2"))
        assertFalse(verified("o2"))
    }

    @Test
    fun alreadyOwnedVerifiesTheOwnedOrder() {
        guest()
        pay()
        // month_card stays owned after the first buy, so the second flow meets ITEM_ALREADY_OWNED.
        // The reply is 2003 with true, while o2 itself stays unpaid.
        assertAnswer(0, true, buy("month_card", "o1"))
        assertAnswer(2003, true, buy("month_card", "o2"))
        assertFalse(verified("o2"))
    }

    @Test
    fun alreadyOwnedWithoutTheOwnedPurchaseAnswersFalse() {
        guest()
        // Play lists this purchase under the subscription's type, so the gem flow finds no owned purchase
        val products = JSONArray(listOf("com.example.vipsub", "com.example.gem60"))
        PlayStore.deliver(Purchase(JSONObject().put("purchaseToken", "owned").put("productIds", products).toString(), ""))
        // Code 7 is Play's ITEM_ALREADY_OWNED passed on, with result false.
        assertAnswer(7, false, buy("gem_60", "o1"))
    }

    @Test
    fun consumablesAreConsumedAndBoughtAgain() {
        guest()
        pay()
        assertAnswer(0, true, buy("gem_60", "o1"))
        // gem_60 is consumed after the first buy, so a second flow for it pays again with code 0.
        assertAnswer(0, true, buy("gem_60", "o2"))
    }

    @Test
    fun orderPollerStates() {
        guest()
        pay()
        buy("gem_60", "o1")
        val states = mutableListOf<Int>()
        // pollOrderQuery reports state 1 before returning, and a second state arrives later on the
        // looper; poll returns that second state.
        val poll = { order: String, max: Int ->
            states.clear()
            PurchaseManager.pollOrderQuery(order, 0, max) { _, state -> states += state; true }
            assertEquals(listOf(1), states)
            assertTrue(idleUntil { states.size == 2 })
            states[1]
        }
        // Worked states: o1, which was paid, with max 1 ends in 0; o2, never bought, with max 3
        // ends in 3; o1 after logout ends in 2.
        assertEquals(0, poll("o1", 1))
        assertEquals(3, poll("o2", 3))
        call { logout("out") }
        assertEquals(2, poll("o1", 1))
    }
}
