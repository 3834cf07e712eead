package voyage

import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseJobsTest : SdkTestBase() {

    private fun purchaseOf(productId: String, account: String?, profile: String?) = Purchase(
        JSONObject().put("purchaseToken", "token-${System.nanoTime()}").put("productId", productId)
            .put("obfuscatedAccountId", account).put("obfuscatedProfileId", profile).toString(), "")

    /**
     * A guest's purchase of gem_60 that the user cancels, so its server order stays unpaid; returns
     * the Play purchase that paying it later makes.
     */
    private fun unpaidOrder(cpOrderNo: String): Purchase {
        guest()
        var paid: Purchase? = null
        PlayStore.checkout = PlayStore.Checkout { id, _, account, profile -> paid = purchaseOf(id, account, profile); null }
        assertEquals(false, call { purchase("buy", "gem_60", cpOrderNo, "{}") }.get("result"))
        return paid!!
    }

    private fun reply(method: String): JSONObject {
        // Waits for the first message sent under the given method name and parses that message.
        assertTrue(idleUntil { sent().any { it.first == method } })
        return JSONObject(sent().first { it.first == method }.second)
    }

    private fun assertVerified(reply: JSONObject, cpOrderNo: String) {
        assertEquals(0, reply.getInt("code"))
        val result = reply.getJSONObject("result")
        // cpRecord must carry the game's order number, which shows the delivered purchase was
        // matched to its order.
        assertEquals(cpOrderNo, result.getJSONObject("cpRecord").getString("cpOrderNo"))
        assertTrue(result.getBoolean("result"))
    }

    @Test
    fun globalCallbackHearsAPurchasePaidOutsideTheFlow() {
        val paid = unpaidOrder("cp-global")
        // The delivered purchase arrives through the billing listener with no flow open, so the
        // reply is checked under OnSDKNotificationCallback.
        bridge.registerGlobalCallback()
        PlayStore.deliver(paid)
        assertVerified(reply("OnSDKNotificationCallback"), "cp-global")
    }

    @Test
    fun productCheck() {
        guest()
        val result = call { productCheck("check", "gem_300") }.getJSONObject("result")
        // The catalog maps gem_300 to its Play product id, with productType 1.
        assertEquals("com.example.gem300", result.getString("thirdProductId"))
        assertEquals(1, result.getInt("productType"))
    }

    @Test
    fun productDetailHasThePlayPrice() {
        guest()
        val result = call { getProductDetail("detail", "gem_300") }.getJSONObject("result")
        assertEquals("com.example.gem300", result.getJSONObject("config").getString("thirdProductId"))
        val price = result.getJSONObject("localize")
        // The price comes from the Play product details: 4.99 USD is 4,990,000 micros, that is
        // 4.99 times 1,000,000.
        assertEquals("$4.99", price.getString("formattedPrice"))
        assertEquals("USD", price.getString("currency"))
        assertEquals(4990000L, price.getLong("priceAmountMicros"))
    }

    @Test
    fun purchaseIsPaidAndVerified() {
        guest()
        PlayStore.checkout = PlayStore.Checkout { id, _, account, profile -> purchaseOf(id, account, profile) }
        val reply = call { purchase("buy", "gem_60", "cp-paid", "{}") }
        assertEquals(0, reply.getInt("code"))
        // Here result is a top-level boolean, and a later order query for the same order also
        // answers true.
        assertTrue(reply.getBoolean("result"))
        assertTrue(call { orderQuery("query", "cp-paid") }.getBoolean("result"))
    }

    @Test
    fun orderQueryOfAnUnpaidOrder() {
        guest()
        val reply = call { orderQuery("query", "cp-none") }
        assertEquals(0, reply.getInt("code"))
        // An order never bought answers code 0 with result false, not an error code.
        assertEquals(false, reply.getBoolean("result"))
    }

    @Test
    fun unhandledPurchaseIsVerified() {
        val paid = unpaidOrder("cp-owned")
        // the check's query is posted before Play's update, so the check handles the purchase
        bridge.checkUnhandledPurchase()
        PlayStore.deliver(paid)
        assertVerified(reply("OnCheckUnhandledPurchaseCallback"), "cp-owned")
    }
}
