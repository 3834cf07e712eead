/*
 * Brings up the SDK in two phases. onApplicationCreate runs at application start to set up utilities, file
 * logging and AppsFlyer. initSdk checks the credentials, stores them in the shared IRuntimeConfig
 * and then, on the UI thread, picks the server domain and starts a chain of asynchronous requests:
 * advertising id, INIT_ANDROID, SECURITY_ACTIVATE, INIT_CONFIG. Each callback class calls back
 * into this object for the next request, and the chain ends in markSdkInitialized or onInitFailed,
 * which set sdkStatus and answer the caller.
 */
package app.login

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.gaid.GaidClient
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.log.Log4jConfigure
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.VoyageApi
import com.dalvatra.voyage.business.AppsflyerEventBusiness
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IMetadataUtils
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils
import com.dalvatra.voyage.utils.PropertiesUtils
import app.sdk.core.event.AppsflyerEvent
import app.sdk.core.event.OperationEvent
import app.sdk.core.util.CallbackUtils
import app.sdk.core.util.KeyValueCache
import app.signature.AppSignatureHelper
import java.io.File

object SdkInitializer : PurchaseBase() {

    /**
     * Has to run before initSdk, because it stores the AppsFlyer key that initSdk requires to be
     * non-empty, and Utils.init makes Utils.getApp usable for the later steps.
     */
    fun onApplicationCreate(context: Application) {
        Utils.init(context)
        // configure logger
        setupLogger(context)
        IRuntimeConfig.require().appsflyerKey =
            IMetadataUtils.getValue("voyage_appsflyer_key")
        AppsFlyerLib.getInstance().init(IRuntimeConfig.require().appsflyerKey, null, context)
        AppsFlyerLib.getInstance().start(context)
        AppsFlyerLib.getInstance().setDebugLog(false)
        AppsflyerEventBusiness.logEvent(AppsflyerEvent.INSTALL)
    }

    /**
     * Duplicate, empty or missing-key input gets an immediate answer through callback; otherwise
     * the result comes later from the request chain. Only INITIALIZED counts as a duplicate here.
     */
    fun initSdk(appId: String, appKey: String, sandbox: Boolean, callback: IJsonCallback) {
        // check sdk status
        if (IRuntimeConfig.require().sdkStatus == SDKStatus.INITIALIZED) {
            CallbackUtils.respond(callback, BusinessCode.INIT_DUPLICATE)
            return
        }
        // empty check
        if (appId.isEmpty() || appKey.isEmpty()) {
            CallbackUtils.respond(callback, BusinessCode.PARAMETER_INVALID)
            return
        }

        // config sdk
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZING
        IRuntimeConfig.require().sandbox = sandbox
        IRuntimeConfig.require().appId = appId
        IRuntimeConfig.require().appKey = appKey
        IRuntimeConfig.require().channel = VoyageApi.getInstance().getChannel()
        // The device Android id is read only when none is stored, so an existing value is kept.
        if (IRuntimeConfig.require().androidId.isBlank())
            IRuntimeConfig.require().androidId = DeviceUtils.getAndroidID()

        // The key comes only from onApplicationCreate; when it is empty the caller gets LACK_APPSFLYER_CONFIG
        // and no request is sent.
        if (IRuntimeConfig.require().appsflyerKey.isEmpty()) {
            CallbackUtils.respond(callback, BusinessCode.LACK_APPSFLYER_CONFIG)
            return
        }

        // run in ui thread
        ThreadUtils.runOnUiThread { runInitAfterUiReady(sandbox, callback) }
    }

    /**
     * The domain is chosen and HttpHolder set up before any request of the chain is made.
     */
    private fun runInitAfterUiReady(sandbox: Boolean, callback: IJsonCallback) {
        // choose domain
        configureDomain(sandbox)
        // fetch aaid
        fetchAaid(Utils.getApp(), callback)
    }

    /**
     * Sets up log4j file logging once; a repeat call keeps the existing setup and only logs a
     * warning. Files go to filesDir/log4j/ as voyage-log, with fileSize 5 * 1024 * 1024 =
     * 5,242,880 bytes.
     */
    private fun setupLogger(context: Context) {
        if (!ILogger.isConfigured()) {
            val log4jConfigure = Log4jConfigure.Builder.newBuilder()
            log4jConfigure.useLogCat(false)
                .fileFolder(context.filesDir?.absolutePath + File.separator + "log4j" + File.separator)
                .fileName("voyage-log")
                .fileSize(5L * 1024 * 1024) // 5 MB
            ILogger.init(log4jConfigure)
        } else {
            ILogger.getLogger("VOYAGE").warn("logger library already initialized")
        }
    }

    /**
     * Stores domain.sandbox or domain.normal from boom-config.properties in IRuntimeConfig, then
     * sets up the HTTP holder.
     */
    private fun configureDomain(sandbox: Boolean) {
        val properties = PropertiesUtils.requireInstance("boom-config.properties")
        IRuntimeConfig.require().domain = if (sandbox) {
            properties.getProperty("domain.sandbox")
        } else {
            properties.getProperty("domain.normal")
        }
        HttpHolder.instance.initHttp(20000)
    }

    /**
     * Runs next at once when an activity is on top; otherwise an ActivityReadyCallback runs it on
     * the next activity creation.
     */
    fun runWhenActivityReady(next: () -> Unit) {
        val activity = ActivityUtils.getTopActivity()
        if (activity != null) {
            ILogger.getLogger("VOYAGE").info("top activity $activity not null, ready to next")
            next.invoke()
        } else {
            ILogger.getLogger("VOYAGE").warn("top activity is null, wait to activity create")
            ActivityUtils.addActivityLifecycleCallbacks(ActivityReadyCallback(next))
        }
    }

    /**
     * When isOaidValid accepts the stored aaid, the fetch is skipped; otherwise GaidClient
     * fetches it and GaidCallback carries on. Both paths set the base headers before INIT_ANDROID.
     */
    private fun fetchAaid(context: Context, callback: IJsonCallback) {
        if (ParamsUtils.isOaidValid(IRuntimeConfig.require().aaid)) {
            HttpHolder.instance.headerInterceptor.setBaseHeadersAfterAgreePolicy()
            requestInitAndroid(callback)
        } else {
            // fetch gaid
            GaidClient.getGaid(context, GaidCallback(callback))
        }
    }

    /**
     * Third request; ActivateCallback always moves on to requestInitConfig.
     */
    internal fun requestSecurityActivate(callback: IJsonCallback) {
        val params = KeyValueCache.params()
        params["channel"] = IRuntimeConfig.require().channel
        HttpHolder.instance.httpApi().request(WebUrl.SECURITY_ACTIVATE, params, ActivateCallback(callback))
    }

    internal fun requestInitConfig(callback: IJsonCallback) {
        HttpHolder.instance.httpApi().request(WebUrl.INIT_CONFIG, null, InitConfigCallback(callback))
    }

    /**
     * Success end of the chain; after this, initSdk answers INIT_DUPLICATE.
     */
    internal fun markSdkInitialized(callback: IJsonCallback) {
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZED
        OperationEventBusiness.reportEvent(
            OperationEvent.INIT_SUCCESS,
            OperationEventBusiness.uploadArgument(BusinessCode.SUCCESS.code, null, false)
        )
        CallbackUtils.respond(callback, BusinessCode.SUCCESS)
    }

    /**
     * packageName becomes an empty string when Utils.getApp returns null.
     */
    internal fun requestInitAndroid(callback: IJsonCallback) {
        val packageName = Utils.getApp()?.packageName
        val signature = AppSignatureHelper.getSignature(Utils.getApp())
        val params: MutableMap<String, String> = RequestParams()
        params["packageName"] = packageName ?: ""
        params["signature"] = signature
        HttpHolder.instance.httpApi().request(WebUrl.INIT_ANDROID, params, InitAndroidCallback(callback))
    }

    /**
     * Failure end of the chain: resetting to UNINITIALIZED lets initSdk be called again, and the
     * raw response goes back to the caller.
     */
    internal fun onInitFailed(code: Int, message: String, res: Response<*>?, callback: IJsonCallback) {
        IRuntimeConfig.require().sdkStatus = SDKStatus.UNINITIALIZED
        OperationEventBusiness.reportEvent(
            OperationEvent.INIT_FAILED,
            OperationEventBusiness.uploadArgument(code, message, false)
        )
        CallbackUtils.dispatch(callback, code, message, res)
    }

}
