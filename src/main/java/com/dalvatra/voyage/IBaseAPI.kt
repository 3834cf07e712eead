/*
 * Wraps the SDK's public entry points with checks on shared runtime state, then hands off to the
 * initializer, login, purchase and role-upload managers. Each guarded call reads
 * IRuntimeConfig.require() for sdkStatus or accountLogin. If the check fails, it answers the
 * caller's callback with a BusinessCode and returns without delegating. Status checks rely on
 * SDKStatus ordering, so init must reach INITIALIZED before registerGlobalCallback or login. An
 * account must be logged in before logout, order, product and role calls. The nested callback
 * classes adapt manager results to the caller's IJsonCallback.
 */
package com.dalvatra.voyage

import android.app.Application
import android.util.Log
import app.login.GameRoleUploader
import app.login.LoginManager
import app.login.PurchaseManager
import app.login.SdkInitializer
import app.sdk.core.util.CallbackUtils
import com.blankj.utilcode.util.DebouncingUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.enums.UploadRoleType
import com.dalvatra.voyage.model.request.GameRoleInfoParam
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.meituan.android.walle.WalleChannelReader

/**
 * SDK接口逻辑的前置与后置在这
 */
open class IBaseAPI {

    /**
     * Set only through registerGlobalCallback after initialization; while it is null,
     * globalCallback(...) sends nothing.
     */
    private var globalCallback: IJsonCallback? = null

    /**
     * 获取AAID
     */
    fun getAaid(): String {
        return IRuntimeConfig.require().aaid
    }

    /**
     * 获取AndroidID
     */
    fun getAndroidID(): String {
        return IRuntimeConfig.require().androidId
    }

    fun getChannel(): String {
        // Walle returns the given default "none" when the installed APK carries no channel value.
        return WalleChannelReader.getChannel(Utils.getApp(), "none")!!
    }

    /**
     * 发送全局回调
     */
    fun globalCallback(code: Int, message: String, result: Any? = null) {
        globalCallback?.let { call -> CallbackUtils.dispatch(call, code, message, result) }
    }

    fun registerGlobalCallback(callback: IJsonCallback) {
        // Relies on SDKStatus ordering: any status before INITIALIZED is rejected, and a rejected
        // callback is not stored, so a previously registered one stays in place.
        if (IRuntimeConfig.require().sdkStatus < SDKStatus.INITIALIZED) {
            CallbackUtils.fail(callback, BusinessCode.NOT_INITIALIZED)
            return
        }
        globalCallback = callback
    }

    fun onApplicationCreate(application: Application) {
        SdkInitializer.onApplicationCreate(application)
    }

    fun init(
        appId: String,
        appKey: String,
        sandbox: Boolean = false,
        listener: IJsonCallback
    ) {
        // DebouncingUtils accepts the key "init" at most once per 1000 ms; a second call inside
        // that window is dropped with only a warning, and its listener is never called.
        if (DebouncingUtils.isValid("init", 1000)) {
            SdkInitializer.initSdk(appId, appKey, sandbox, listener)
        } else {
            // ILogger is used only once it reports being configured; otherwise the warning goes to
            // the Android log.
            if (ILogger.isConfigured()) {
                ILogger.getLogger("VOYAGE").warn("init too much in same time! ignore")
            } else {
                Log.w("VOYAGE", "init too much in same time! ignore")
            }
        }
    }

    fun logout(callback: IJsonCallback) {
        if (!IRuntimeConfig.require().accountLogin) {
            CallbackUtils.fail(callback, BusinessCode.NOT_LOGIN)
            return
        }
        // LogoutCallback forwards the manager's code and message to the caller with null data.
        LoginManager.logoutWithCallback(LogoutCallback(callback))
    }

    /**
     * Returns true only when the status is at least INITIALIZED and below LOGINED. On false, the
     * callback has already received the failure, so the caller should just stop. LOGINED is tested
     * first, so an already logged-in SDK reports ALREADY_LOGIN rather than NOT_INITIALIZED.
     */
    internal fun beforeLoginCheck(callback: IJsonCallback): Boolean {
        val runtimeConfig = IRuntimeConfig.require()
        if (runtimeConfig.sdkStatus >= SDKStatus.LOGINED) {
            //已经登录了
            CallbackUtils.fail(callback, BusinessCode.ALREADY_LOGIN)
            return false
        }
        if (runtimeConfig.sdkStatus < SDKStatus.INITIALIZED) {
            CallbackUtils.fail(callback, BusinessCode.NOT_INITIALIZED)
            return false
        }
        return true
    }

    fun orderQuery(cpOrderNo: String, callback: IResultCallback<Boolean>) {
        // Like logout, productCheck and uploadGameRoleInfo, this guard reads the accountLogin
        // flag, not sdkStatus.
        if (!IRuntimeConfig.require().accountLogin) {
            CallbackUtils.fail(callback, BusinessCode.NOT_LOGIN)
            return
        }
        PurchaseManager.startOrderQuery(cpOrderNo, callback)
    }

    internal fun productCheck(productId: String, callback: IResultCallback<ProductConfigRes>) {
        if (!IRuntimeConfig.require().accountLogin) {
            CallbackUtils.fail(callback, BusinessCode.NOT_LOGIN)
            return
        }
        PurchaseManager.queryProductConfig(productId, callback)
    }

    fun uploadGameRoleInfo(
        gameRoleInfo: GameRoleInfoParam,
        uploadRoleType: UploadRoleType,
        callback: IJsonCallback
    ) {
        if (!IRuntimeConfig.require().accountLogin) {
            CallbackUtils.fail(callback, BusinessCode.NOT_LOGIN)
            return
        }
        GameRoleUploader.upload(
            gameRoleInfo,
            uploadRoleType, UploadRoleCallback(callback)
        )
    }

    class LogoutCallback(private val callback: IJsonCallback) :
        ICallback<Unit> {

        override fun onCallback(code: Int, message: String, data: Unit?) {
            CallbackUtils.dispatch(callback, code, message, null)
        }
    }

    class UploadRoleCallback(private val callback: IJsonCallback) :
        IResultCallback<Boolean> {

        override fun onCallback(code: Int, message: String, data: IResult<Boolean>?) {
            // Whatever the manager puts in data, the caller receives true as the result, together
            // with the forwarded code and message.
            CallbackUtils.dispatch(callback, code, message, true)
        }
    }

}
