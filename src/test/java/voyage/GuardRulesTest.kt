/*
 * Checks the bridge's guard answers: each entry point is refused with a fixed code when the SDK
 * status is wrong, the provider config is missing or the input is bad. Replies are read back as
 * JSON from what reaches Unity. The logins and binds lists hold bridge calls as receiver lambdas,
 * so codes() can run each one through call() and collect their code fields in order. initSdk goes
 * through SdkInitializer directly and waits on its callback instead of on a Unity message.
 */
package voyage

import app.login.SdkInitializer
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.voyage.enums.SDKStatus
import com.lannorio.unity3dAndroid_lib.VoyageUnityBridge
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuardRulesTest : SdkTestBase() {

    /**
     * Six login entry points. missingProviderConfigIsRefused drops the first two, guest and auto,
     * and expects -9 from the four that remain.
     */
    private val logins: List<VoyageUnityBridge.() -> Unit> = listOf(
        { guestLogin("m", false) }, { autoLogin("m") }, { googleLogin("m") },
        { googleLoginLegacy("m") }, { facebookLogin("m") }, { lineLogin("m") })
    private val binds: List<VoyageUnityBridge.() -> Unit> =
        listOf({ googleBound("m") }, { guestBoundGoogleLegacy("m") }, { facebookBound("m") }, { lineBound("m") })

    private fun codes(calls: List<VoyageUnityBridge.() -> Unit>) = calls.map { call(it).getInt("code") }

    private fun initSdk(id: String, key: String): JSONObject {
        var out: String? = null
        // Only the data string is kept, and the code is read from that JSON; a callback with null
        // data leaves out null, so the idleUntil assert fails after eight seconds.
        SdkInitializer.initSdk(id, key, false, object : IJsonCallback {
            override fun onCallback(code: Int, message: String, data: String?) { out = data }
        })
        assertTrue(idleUntil { out != null })
        return JSONObject(out!!)
    }

    @Test
    fun statusOrderGuardsLoginsAndGlobalCallback() {
        val global = call { registerGlobalCallback() }
        // Before init, registering the global callback answers -3, and the reply is still sent
        // under OnSDKNotificationCallback.
        assertEquals(-3, global.getInt("code"))
        assertTrue(UnityPlayer.sent.last().contains("OnSDKNotificationCallback"))
        // Before init every login answers -3; once a guest is logged in, the same six calls answer
        // -7.
        assertEquals(List(6) { -3 }, codes(logins))
        guest()
        assertEquals(List(6) { -7 }, codes(logins))
    }

    @Test
    fun accountCallsNeedLogin() {
        init()
        val calls: List<VoyageUnityBridge.() -> Unit> = listOf(
            { logout("m") }, { productCheck("m", "gem_60") }, { orderQuery("m", "o1") },
            { uploadRoleInfo("m", "{}", true) }, { closeAccountCheck("m", 7) }, { purchase("m", "gem_60", "o1", "{}") })
        assertEquals(List(6) { -6 }, codes(calls))
    }

    @Test
    fun bindingNeedsGuestAccount() {
        init()
        // After a LINE login the account is not a guest, so each of the four binds answers -10.
        assertEquals(0, answer(open { lineLogin("l") }, "bind-guard").getInt("code"))
        assertEquals(List(4) { -10 }, codes(binds))
    }

    @Test
    fun missingProviderConfigIsRefused() {
        // With the stub server serving an empty config object, the binds answer -9, and after
        // logout the four provider logins answer -9 as well.
        server.setConfig("{}")
        guest()
        assertEquals(List(4) { -9 }, codes(binds))
        call { logout("m") }
        assertEquals(List(4) { -9 }, codes(logins.drop(2)))
    }

    @Test
    fun reservedSymbolInOrderOrProductIsRefused() {
        guest()
        // The omega symbol, U+03A9, in the order number or in the product id makes each purchase
        // answer -2, with the message ending in the symbol between angle brackets.
        for (reply in listOf(call { purchase("m", "gem_60", "o\u03a91", "{}") }, call { purchase("m", "gem\u03a9", "o2", "{}") })) {
            assertEquals(-2, reply.getInt("code"))
            assertTrue(reply.getString("message").endsWith(">\u03a9<"))
        }
    }

    @Test
    fun initRefusesEmptyCredentialsAndMissingAppsflyerKey() {
        // An empty id through the bridge and an empty key through SdkInitializer both answer -2.
        // Clearing appsflyerKey after onApplicationCreate makes an otherwise valid init answer -5.
        assertEquals(-2, call { init("m", "", "k", false) }.getInt("code"))
        assertEquals(-2, initSdk("1001", "").getInt("code"))
        config.appsflyerKey = ""
        assertEquals(-5, initSdk("1001", "demo-app-key").getInt("code"))
    }

    @Test
    fun initTwiceIsDebouncedThenDuplicate() {
        init()
        val before = UnityPlayer.sent.size
        // A second bridge init right after the first sends nothing to Unity, which is why call()
        // is not used here. A direct initSdk then answers -4, and the status stays INITIALIZED.
        bridge.init("again", "1001", "demo-app-key", false)
        assertEquals(before, UnityPlayer.sent.size)
        assertEquals(-4, initSdk("1001", "demo-app-key").getInt("code"))
        assertEquals(SDKStatus.INITIALIZED, config.sdkStatus)
    }

    @Test
    fun failedInitResetsStatusSoInitRunsAgain() {
        // A wrong key answers 1000 and sets the status back to UNINITIALIZED, which lets the next
        // init with the right key succeed.
        assertEquals(1000, call { init("m", "1001", "wrong-key", false) }.getInt("code"))
        assertEquals(SDKStatus.UNINITIALIZED, config.sdkStatus)
        assertEquals(0, initSdk("1001", "demo-app-key").getInt("code"))
        assertEquals(SDKStatus.INITIALIZED, config.sdkStatus)
    }
}
