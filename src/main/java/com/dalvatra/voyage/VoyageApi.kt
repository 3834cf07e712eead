/*
 * Exposes the SDK's account and purchase operations as one shared object whose public methods each
 * take an IJsonCallback and report a single result through respond or respondError. Login methods
 * run beforeLoginCheck from IBaseAPI, make sure the needed third-party config is present in
 * IRuntimeConfig, and hand off to LoginManager. On success they set sdkStatus to LOGINED before
 * forwarding the result. Guest-binding methods instead require the current loginType to be the
 * guest code and leave sdkStatus untouched. Account closing goes through HttpHolder requests,
 * product lookups through the superclass, and purchases through PurchaseManager after a login
 * check.
 */
package com.dalvatra.voyage

import android.content.Context
import app.login.LoginManager
import app.login.PurchaseManager
import app.sdk.core.event.LoginType
import app.sdk.core.util.isSuccess
import app.sdk.core.util.respond
import app.sdk.core.util.respondError
import app.sdk.core.util.googleProductTypeOf
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.purchase.google.ProductQueryResult
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.LogoutCheckRes
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.model.user.ProductDetailRes
import com.dalvatra.voyage.model.user.ProductLocalizeConfig
import com.dalvatra.voyage.model.user.PurchaseResult
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig

/**
 * The private constructor means the only instance is the one handed out by getInstance.
 */
class VoyageApi private constructor() : IBaseAPI() {
    companion object {
        /**
         * Kotlin's lazy defaults to synchronized initialisation, so concurrent first calls to
         * getInstance still build exactly one VoyageApi.
         */
        private val lazyInstance = lazy { VoyageApi() }

        fun getInstance(): VoyageApi {
            return lazyInstance.value
        }

    }

    private fun exitGame(callback: IJsonCallback) {
        if (!IRuntimeConfig.require().accountLogin) {
            callback.respond(BusinessCode.NOT_LOGIN)
        }
    }

    /**
     * Tries to restore a login through LoginManager.autoLogin; every result, success or failure,
     * is forwarded unchanged, and only a success marks the SDK LOGINED.
     */
    fun autoLogin(callback: IJsonCallback) {
        // When beforeLoginCheck returns false nothing further runs here, so LoginManager is never
        // called.
        if (!beforeLoginCheck(callback)) return
        LoginManager.autoLogin(object : IResultCallback<LoginRes> {
            override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                if (isSuccess(code)) {
                    // sdkStatus is held in the shared IRuntimeConfig, so the new status is visible
                    // to every other entry point once this callback has run.
                    IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.respond(code, message, result)
            }
        })
    }

    /**
     * Passes PurchaseManager's PurchaseResult straight through; unlike purchase, this runs no
     * accountLogin check first.
     */
    fun checkUnhandledPurchase(callback: IJsonCallback) {
        PurchaseManager.queryPurchase(object : ICallback<PurchaseResult> {
            override fun onCallback(code: Int, message: String, result: PurchaseResult?) {
                callback.respond(code, message, result)
            }
        })
    }

    /**
     * Sends waitingDays as a string parameter to LOGOUT_CHECK, so 7 becomes "7". A caller that is
     * not logged in gets NOT_LOGIN through respondError, and no request is made.
     */
    fun closeAccountCheck(waitingDays: Int, callback: IJsonCallback) {
        if (!IRuntimeConfig.require().accountLogin) {
            callback.respondError(BusinessCode.NOT_LOGIN)
            return
        }
        val params: MutableMap<String, String> = RequestParams()
        params["waitingDays"] = waitingDays.toString()
        HttpHolder.instance.httpApi()
            .request(WebUrl.LOGOUT_CHECK, params, object : IResponse<LogoutCheckRes?>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    response: Response<LogoutCheckRes?>?
                ) {
                    // The whole Response wrapper is handed to respond, not only its LogoutCheckRes
                    // body.
                    callback.respond(code, message, response)
                }
            })
    }

    /**
     * The server parameter is the inverse of confirm: confirm=true sends cancel="false", and
     * confirm=false sends cancel="true".
     */
    fun closeAccountComplete(confirm: Boolean, callback: IJsonCallback) {
        val params: MutableMap<String, String> = RequestParams()
        params["cancel"] = (!confirm).toString()
        HttpHolder.instance.httpApi()
            .request(WebUrl.LOGOUT_COMPLETE, params, object : IResponse<Boolean?>() {
                override fun onResponse(code: Int, message: String, response: Response<Boolean?>?) {
                    // Only a successful, confirmed close drops the local session; a successful
                    // cancel keeps the user signed in.
                    if (isSuccess(code) && confirm) {
                        LoginManager.clearSession()
                    }
                    callback.respond(code, message, response)
                }
            })
    }

    /**
     * Resumes a login identified by traceId. Unlike the other login entry points, it runs no
     * beforeLoginCheck and does not change sdkStatus, even on success.
     */
    fun continueLogin(traceId: String, callback: IJsonCallback) {
        LoginManager.continueLogin(traceId, object : IResultCallback<LoginRes> {
            override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                callback.respond(code, message, result)
            }
        })
    }

    /**
     * Signs in with Facebook using the clientId and clientToken from systemConfig.facebookConfig.
     * The true flag passed here is what separates it from guestBoundFacebook, which passes false
     * to the same LoginManager call.
     */
    fun facebookLogin(context: Context, callback: IJsonCallback) {
        if (!beforeLoginCheck(callback)) return
        // This check comes before the !! reads below, so a missing Facebook config yields
        // THIRD_AUTHOR_CONFIG_EMPTY instead of an exception.
        if (IRuntimeConfig.require().systemConfig.facebookConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInFacebook(
            context,
            true,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientId,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientToken,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    if (isSuccess(code)) {
                        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                    }
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Uses signInGoogleOneKey with googleConfig's clientId; googleLoginLegacy runs the same guards
     * but calls signInGoogle instead.
     */
    fun googleLogin(context: Context, callback: IJsonCallback) {
        if (!beforeLoginCheck(callback)) return
        if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInGoogleOneKey(
            context,
            true,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    if (isSuccess(code)) {
                        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                    }
                    callback.respond(code, message, result)
                }
            })
    }

    fun googleLoginLegacy(context: Context, callback: IJsonCallback) {
        if (!beforeLoginCheck(callback)) return
        if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInGoogle(
            context,
            true,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    if (isSuccess(code)) {
                        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                    }
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Links Facebook to the current guest account. Any loginType other than the guest code gets
     * BOUND_FAILED before the config is even checked, and LoginManager's result is passed on
     * without changing sdkStatus.
     */
    fun guestBoundFacebook(context: Context, callback: IJsonCallback) {
        if (IRuntimeConfig.require().loginType != LoginType.GUEST.code()) {
            callback.respond(BusinessCode.BOUND_FAILED)
            return
        }
        if (IRuntimeConfig.require().systemConfig.facebookConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInFacebook(
            context,
            false,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientId,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientToken,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Guest binding through signInGoogleOneKey with false; the guards and the untouched sdkStatus
     * match guestBoundFacebook.
     */
    fun guestBoundGoogle(context: Context, callback: IJsonCallback) {
        if (IRuntimeConfig.require().loginType != LoginType.GUEST.code()) {
            callback.respond(BusinessCode.BOUND_FAILED)
            return
        }
        if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInGoogleOneKey(
            context,
            false,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Same as guestBoundGoogle except that it calls signInGoogle.
     */
    fun guestBoundGoogleLegacy(context: Context, callback: IJsonCallback) {
        if (IRuntimeConfig.require().loginType != LoginType.GUEST.code()) {
            callback.respond(BusinessCode.BOUND_FAILED)
            return
        }
        if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInGoogle(
            context,
            false,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Binds LINE to a guest account using lineConfig.channelId rather than a client id.
     */
    fun guestBoundLine(context: Context, callback: IJsonCallback) {
        if (IRuntimeConfig.require().loginType != LoginType.GUEST.code()) {
            callback.respond(BusinessCode.BOUND_FAILED)
            return
        }
        if (IRuntimeConfig.require().systemConfig.lineConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInLine(context,
            false,
            IRuntimeConfig.require().systemConfig.lineConfig!!.channelId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Delegates to the two-argument overload with persistGuestId = true.
     */
    fun guestLogin(callback: IJsonCallback) {
        guestLogin(true, callback)
    }

    /**
     * Follows the same flow as facebookLogin, but reads channelId from lineConfig and calls
     * signInLine.
     */
    fun lineLogin(context: Context, callback: IJsonCallback) {
        if (!beforeLoginCheck(callback)) return
        if (IRuntimeConfig.require().systemConfig.lineConfig == null) {
            callback.respond(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
            return
        }
        LoginManager.signInLine(context,
            true,
            IRuntimeConfig.require().systemConfig.lineConfig!!.channelId,
            object : IResultCallback<LoginRes> {
                override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                    if (isSuccess(code)) {
                        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                    }
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Adapts the IResultCallback<Boolean> used by IBaseAPI.orderQuery to the JSON callback,
     * forwarding code, message and result unchanged.
     */
    fun orderQuery(cpOrderNo: String, callback: IJsonCallback) {
        super.orderQuery(cpOrderNo, object : IResultCallback<Boolean> {
            override fun onCallback(code: Int, message: String, result: IResult<Boolean>?) {
                callback.respond(code, message, result)
            }
        })
    }

    /**
     * Returns only the server-side product config; productDetail builds on the same call and adds
     * store pricing.
     */
    fun productCheck(productId: String, callback: IJsonCallback) {
        super.productCheck(productId, object : IResultCallback<ProductConfigRes> {
            override fun onCallback(code: Int, message: String, result: IResult<ProductConfigRes>?) {
                callback.respond(code, message, result)
            }

        })
    }

    /**
     * Chains two lookups. First it fetches the server product config through super.productCheck,
     * then it queries the Google purchase client for that config's thirdProductId and productType,
     * and it combines the two results into a ProductDetailRes.
     */
    fun productDetail(productId: String, callback: IJsonCallback) {
        super.productCheck(productId, object : IResultCallback<ProductConfigRes> {
            override fun onCallback(code: Int, message: String, result: IResult<ProductConfigRes>?) {
                // A failed config lookup ends here, so the store is never queried.
                if (!isSuccess(code)) {
                    callback.respond(code, message, result)
                    return
                }
                val config = result!!.result!!
                // Utils.getApp() supplies the application Context, which is why this method takes
                // no Context argument.
                PurchaseManager.getGooglePurchase().queryProductDetail(
                    Utils.getApp(),
                    config.thirdProductId,
                    googleProductTypeOf(config.productType),
                    object : ICallback<ProductQueryResult> {
                        override fun onCallback(
                            code: Int,
                            message: String,
                            result: ProductQueryResult?
                        ) {
                            if (isSuccess(code)) {
                                val localize: ProductLocalizeConfig
                                // When productDetails is present, the price comes from its
                                // one-time offer. If that offer is null, all three localize fields
                                // become null rather than the call failing.
                                if (result!!.productDetails != null) {
                                    val oneTimes =
                                        result.productDetails!!.oneTimePurchaseOfferDetails
                                    localize = ProductLocalizeConfig(
                                        oneTimes?.priceCurrencyCode,
                                        oneTimes?.formattedPrice,
                                        oneTimes?.priceAmountMicros
                                    )
                                } else {
                                    // Otherwise the skuDetails object supplies the currency code,
                                    // the formatted price and the price in micros.
                                    val skuDetails = result.skuDetails!!
                                    localize = ProductLocalizeConfig(
                                        skuDetails.priceCurrencyCode,
                                        skuDetails.price,
                                        skuDetails.priceAmountMicros
                                    )
                                }
                                callback.respond(
                                    code,
                                    message,
                                    ProductDetailRes(config, localize)
                                )
                            } else {
                                // A failed store query reports its own code and message, and the
                                // server config is not included.
                                callback.respond(code, message)
                            }
                        }
                    })
            }
        })
    }

    /**
     * Starts a store purchase for a game order number and a product id, but only after two guards
     * pass: the account must be logged in, and neither id may contain the reserved character.
     */
    fun purchase(
        cpOrderNo: String,
        productId: String,
        extra: Map<String, Any?>?,
        callback: IJsonCallback
    ) {
        if (!IRuntimeConfig.require().accountLogin) {
            callback.respondError(BusinessCode.NOT_LOGIN)
            return
        }
        // order and product ids must not contain the reserved separator character
        if (cpOrderNo.contains(PurchaseManager.SYMBOL) ||
            productId.contains(PurchaseManager.SYMBOL)
        ) {
            // Builds the reply from the PARAMETER_INVALID code plus its message with a suffix
            // naming the rejected character. For example, an order number with that character
            // anywhere in it is refused here, before PurchaseManager is called.
            callback.respond(
                BusinessCode.PARAMETER_INVALID.code,
                BusinessCode.PARAMETER_INVALID.message() + ": key word >${PurchaseManager.SYMBOL}<"
            )
            return
        }
        // extra is passed to PurchaseManager as given, including null.
        PurchaseManager.purchaseProduct(
            cpOrderNo,
            productId,
            extra,
            object : IResultCallback<Boolean> {
                override fun onCallback(code: Int, message: String, result: IResult<Boolean>?) {
                    callback.respond(code, message, result)
                }
            })
    }

    /**
     * Gets or creates a guest session through LoginManager.ensureGuestSession, passing
     * persistGuestId straight through. Like the other primary logins, it first runs
     * beforeLoginCheck and marks the SDK LOGINED on success.
     */
    fun guestLogin(persistGuestId: Boolean, callback: IJsonCallback) {
        if (!beforeLoginCheck(callback)) return
        LoginManager.ensureGuestSession(persistGuestId, object : IResultCallback<LoginRes> {
            override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
                if (isSuccess(code)) {
                    IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.respond(code, message, result)
            }
        })
    }
}
