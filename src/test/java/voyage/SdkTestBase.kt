package voyage

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.login.PurchaseManager
import app.sdk.core.util.KeyValueCache
import com.android.billingclient.api.PlayStore
import com.blankj.utilcode.util.DebouncingUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.IBaseAPI
import com.dalvatra.voyage.VoyageApi
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.lannorio.unity3dAndroid_lib.VoyageUnityBridge
import com.unity3d.player.UnityPlayer
import org.apache.log4j.LogManager
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.VoyageServer

/**
 * Runs the SDK as the game does: the server stand-in on the port the shipped settings name, the
 * Application's onApplicationCreate, a top activity for Unity, and calls through the bridge whose
 * replies are read from UnityPlayer. State that the SDK keeps for the process is reset before
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    companion object {
        lateinit var server: VoyageServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = VoyageServer.start(18080)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    protected val bridge = VoyageUnityBridge()
    protected lateinit var activity: Activity
    protected val config get() = IRuntimeConfig.require()

    @Before
    fun startGame() {
        resetProcessState()
        VoyageApi.getInstance().onApplicationCreate(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    private fun resetProcessState() {
        Utils.init(RuntimeEnvironment.getApplication())
        UnityPlayer.sent.clear()
        PlayStore.reset()
        server.setConfig(null)
        com.facebook.login.LoginManager.getInstance().logOut()
        KeyValueCache.storage().clear()
        config.sdkStatus = SDKStatus.UNINITIALIZED
        config.appsflyerKey = ""
        config.androidId = ""
        HttpHolder.instance = HttpHolder::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        PurchaseManager.cancelPendingOrderQuery()
        OperationEventBusiness.logout()
        clearStatic(DebouncingUtils::class.java, "KEY_MILLIS_MAP")
        IBaseAPI::class.java.getDeclaredField("globalCallback").apply { isAccessible = true }.set(VoyageApi.getInstance(), null)
        LogManager.resetConfiguration()
        ILogger::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun clearStatic(owner: Class<*>, field: String) {
        (owner.getDeclaredField(field).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until the condition holds or eight seconds pass. */
    protected fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** Every UnitySendMessage so far, as (method, message). */
    protected fun sent(): List<Pair<String, String>> = UnityPlayer.sent.map {
        val rest = it.removePrefix("UnitySendMessage VoyageUnityBridge.")
        rest.substringBefore(' ') to rest.substringAfter(' ')
    }

    /** Makes a bridge call and returns the next reply it sends to Unity. */
    protected fun call(block: VoyageUnityBridge.() -> Unit): JSONObject {
        val before = UnityPlayer.sent.size
        bridge.block()
        assertTrue("no reply from the SDK", idleUntil { UnityPlayer.sent.size > before })
        return JSONObject(sent()[before].second)
    }

    /** Starts a bridge call that opens a screen and returns the transparent activity it opened. */
    protected fun open(block: VoyageUnityBridge.() -> Unit): ITransparentActivity {
        bridge.block()
        val intent = shadowOf(activity).nextStartedActivity
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(ITransparentActivity::class.java, intent).setup().get()
    }

    /**
     * Answers the screen the transparent activity started: the account the user chose, or a
     * cancel for null; then returns the reply that reaches Unity.
     */
    protected fun answer(host: ITransparentActivity, account: String?, extra: (Intent) -> Unit = {}): JSONObject {
        val before = UnityPlayer.sent.size
        val data = account?.let { Intent().putExtra("account", it).also(extra) }
        val resultCode = if (account == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        val started = shadowOf(host).nextStartedActivityForResult
        if (started != null) {
            shadowOf(host).receiveResult(started.intent, resultCode, data)
        } else {
            shadowOf(host).callOnActivityResult(shadowOf(host).lastIntentSenderRequest.requestCode, resultCode, data)
        }
        assertTrue("no reply from the SDK", idleUntil { UnityPlayer.sent.size > before })
        return JSONObject(sent()[before].second)
    }

    protected fun init(): JSONObject = call { init("init", "1001", "demo-app-key", false) }

    /** Initialises and logs in as a new guest. */
    protected fun guest(): JSONObject {
        init()
        return call { guestLogin("guest", false) }
    }
}
