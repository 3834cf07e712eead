/*
 * Runs a Google Play purchase end to end: it checks the product with the server, looks up its Play
 * details, creates a server order, launches billing, verifies the purchase token with the server
 * and consumes repeatable products. Each stage continues from the previous stage's async callback,
 * and a failure at any stage ends the chain by delivering to the caller's callback. The shared
 * state is the lazily built GooglePurchase, the set of order numbers in flight and at most one
 * pending order-query poller. Order polling runs on the main handler and reports numeric states
 * through a callback whose return value decides whether the poller stays registered.
 */
package app.login

import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.purchase.google.GoogleBillingCode
import com.dalvatra.lib.purchase.google.GoogleProductType
import com.dalvatra.lib.purchase.google.GooglePurchase
import com.dalvatra.lib.purchase.google.ProductQueryResult
import com.dalvatra.lib.util.BigDecimalUtil
import com.dalvatra.voyage.VoyageApi
import com.dalvatra.voyage.business.AppsflyerEventBusiness
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.model.PurchaseCPRecord
import com.dalvatra.voyage.model.PurchaseRecord
import com.dalvatra.voyage.model.request.OrderRequest
import com.dalvatra.voyage.model.response.CreateOrderRes
import com.dalvatra.voyage.model.response.OrderResponse
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.model.user.PurchaseResult
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig
import app.sdk.core.event.OperationEvent
import app.sdk.core.constant.PayChannel
import app.sdk.core.util.CallbackUtils
import app.sdk.core.util.cpRecordOf
import app.sdk.core.util.googleProductTypeOf
import app.sdk.core.util.isSuccess
import app.sdk.core.util.orderRecordOf

object PurchaseManager : PurchaseBase() {
    private const val TAG = "BoomPurchase"
    const val SYMBOL = "Ω"

    // 订单轮询回调的状态码
    const val STATE_SUCCESS = 0
    /**
     * pollOrderQuery passes this state right after scheduling a poller. The poller itself passes 0
     * when the server confirms the order, 2 when a response or its result is missing, and 3 when
     * the order is unconfirmed and no retries remain.
     */
    const val STATE_START = 1
    const val STATE_FAILED = 2
    const val STATE_TIMEOUT = 3
    private const val MICROS_PER_UNIT = 1000000

    /**
     * Order numbers whose purchase result is being handled, used to drop duplicate deliveries of
     * the same purchase. An entry is added when handling starts and removed once the caller has
     * been answered, so only in-flight orders stay here.
     */
    private val handledOrderNos = mutableSetOf<String>()
    /**
     * Receives purchases through GooglePurchase's common callback rather than a per-flow one.
     * Records are taken only from the Purchase itself, and the outcome goes to VoyageApi's global
     * callback.
     */
    private val globalCallback = object : ICallback<Purchase> {
        override fun onCallback(
            code: Int,
            message: String,
            result: Purchase?,
        ) {
            ILogger.getLogger("VOYAGE").info("receive global purchase callback")
            handlePurchaseResult(code, message, result) { responseCode, msg, response ->
                VoyageApi.getInstance().globalCallback(responseCode, msg, response)
            }
        }
    }
    /**
     * At most one poller is tracked, and pollOrderQuery cancels the previous one before storing a
     * new one.
     */
    private var pendingOrderQuery: OrderQueryPoller? = null

    private var googlePurchase: GooglePurchase? = null

    /**
     * Builds the GooglePurchase on first use and attaches globalCallback once, so every later
     * caller shares one instance and one common callback.
     */
    fun getGooglePurchase(): GooglePurchase {
        if (googlePurchase == null) {
            googlePurchase = GooglePurchase()
            googlePurchase!!.setCommonPurchaseCallback(globalCallback)
        }
        return googlePurchase!!
    }

    /**
     * Asks the server whether productId can be recharged and returns its config, including the
     * Play product id and type. The server's code, message and response are passed to the callback
     * unchanged.
     */
    fun queryProductConfig(productId: String, productQueryResultCallback: IResultCallback<ProductConfigRes>) {
        val params: MutableMap<String, String> = RequestParams()
        params["productId"] = productId
        HttpHolder.instance.httpApi().request(
            WebUrl.RECHARGE_GOODS_CHECK,
            params,
            object : IResponse<ProductConfigRes>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    response: Response<ProductConfigRes>?,
                ) {
                    CallbackUtils.deliver(productQueryResultCallback, code, message, response)
                }
            },
        )
    }

    /**
     * Returns the live set itself, not a copy, so callers see entries as they are added and
     * removed.
     */
    fun getHandledOrderNos(): Set<String> {
        return handledOrderNos
    }

    /**
     * Makes one query with no retry, because the defaults are interval 0 and max count 1. If the
     * server says the order is unpaid, the count becomes 2, which is not below 1, so state 3 is
     * delivered at once.
     */
    fun startOrderQuery(orderNo: String, callback: IResultCallback<Boolean>) {
        queryOrderWithCallback(orderNo = orderNo, callback = callback)
    }

    /**
     * Setting canceled makes any HTTP response still in flight be dropped, and removeCallbacks
     * clears a retry already queued on the main handler. Both steps are needed because the poller
     * may be in either phase.
     */
    fun cancelPendingOrderQuery() {
        pendingOrderQuery?.let {
            it.canceled = true
            ThreadUtils.getMainHandler().removeCallbacks(it)
            pendingOrderQuery = null
        }
    }

    fun setPendingOrderQuery(pendingOrderQuery: OrderQueryPoller?) {
        PurchaseManager.pendingOrderQuery = pendingOrderQuery
    }

    /**
     * Entry point of the purchase chain: server product config, then Play product details, then
     * createOrder, then launchPurchaseFlow. Every failure is delivered to purchaseResultCallback,
     * and the chain stops there.
     */
    fun purchaseProduct(
        cpOrderNo: String,
        productId: String,
        extra: Map<String, Any?>?,
        purchaseResultCallback: IResultCallback<Boolean>,
    ) {
        queryProductConfig(
            productId,
            object : IResultCallback<ProductConfigRes> {
                override fun onCallback(
                    code: Int,
                    message: String,
                    result: IResult<ProductConfigRes>?,
                ) {
                    // A failed config check answers with a Response carrying false and keeps the
                    // server's traceId, so the failure can be matched to server logs.
                    if (!code.isSuccess()) {
                        val res = Response(code, message, false)
                        res.traceId = (result as Response<ProductConfigRes>?)?.traceId
                        CallbackUtils.deliver(purchaseResultCallback, code, message, res)
                        return
                    }
                    // On a success code the config is assumed present. The Play lookup then uses
                    // the server-side thirdProductId, not the caller's productId.
                    val productConfig = result?.result!!
                    getGooglePurchase().queryProductDetail(
                        Utils.getApp(),
                        productConfig.thirdProductId,
                        googleProductTypeOf(productConfig.productType),
                        object : ICallback<ProductQueryResult> {
                            override fun onCallback(
                                code: Int,
                                message: String,
                                result: ProductQueryResult?,
                            ) {
                                if (code.isSuccess()) {
                                    createOrder(
                                        cpOrderNo,
                                        productConfig,
                                        result!!,
                                        extra,
                                        purchaseResultCallback,
                                    )
                                } else {
                                    // A failed Play lookup delivers a bare false with no traceId,
                                    // unlike the server failure above.
                                    CallbackUtils.deliver(purchaseResultCallback, code, message, false)
                                }
                            }
                        },
                    )
                }
            },
        )
    }

    /**
     * Sends the locally shown Play price with the order so the server records what the user was
     * charged. productDetails takes priority, and skuDetails is used only when productDetails is
     * absent.
     */
    fun createOrder(
        cpOrderNo: String,
        productConfig: ProductConfigRes,
        productQueryResult: ProductQueryResult,
        extra: Map<String, Any?>?,
        purchaseResultCallback: IResultCallback<Boolean>,
    ) {
        val orderRequest = OrderRequest(cpOrderNo, productConfig.productId, extra)
        val priceAmountMicros =
            if (productQueryResult.productDetails != null) {
                // A ProductDetails without a one-time offer gives a price of 0.0, and the currency
                // below is then null.
                productQueryResult.productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros?.toDouble() ?: 0.0
            } else {
                productQueryResult.skuDetails!!.priceAmountMicros.toDouble()
            }
        val priceCurrencyCode =
            if (productQueryResult.productDetails != null) {
                productQueryResult.productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode
            } else {
                productQueryResult.skuDetails!!.priceCurrencyCode
            }

        // Micros become units rounded to two decimals, for example 4990000 / 1000000 gives 4.99.
        orderRequest.price = BigDecimalUtil.div(priceAmountMicros, MICROS_PER_UNIT.toDouble(), 2)
        orderRequest.currency = priceCurrencyCode

        HttpHolder.instance.httpApi().requestWithBody(
            WebUrl.RECHARGE_ORDER_CREATE,
            orderRequest.toParamBody(),
            object : IResponse<CreateOrderRes>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    response: Response<CreateOrderRes>?,
                ) {
                    // Only a success code moves on to billing. The server's order, not the
                    // request, supplies the order and cp order numbers used in the records.
                    if (code.isSuccess()) {
                        reportCreateOrderSuccess()
                        val orderResponse = response?.result!!
                        launchPurchaseFlow(
                            productQueryResult,
                            productConfig,
                            orderRequest,
                            orderResponse.order,
                            purchaseResultCallback,
                        )
                    } else {
                        reportCreateOrderFailed(code, message)
                        val res = Response(code, message, false)
                        res.traceId = response?.traceId
                        CallbackUtils.deliver(
                            purchaseResultCallback,
                            code,
                            message,
                            res,
                        )
                    }
                }
            },
        )
    }

    /**
     * Forwards only the final states 0, 2 and 3 to callback and ignores the start state 1. For
     * state 2, a null response is reported as RETURN_DATA_ERROR.
     */
    private fun queryOrderWithCallback(intervalTime: Long = 0L, maxExecuteCount: Int = 1, orderNo: String, callback: IResultCallback<Boolean>) {
        pollOrderQuery(orderNo, intervalTime, maxExecuteCount) { response, code ->
            when (code) {
                STATE_SUCCESS, STATE_FAILED, STATE_TIMEOUT -> {
                    if (response != null) {
                        CallbackUtils.deliver(callback, response.code, response.message, response)
                    } else {
                        CallbackUtils.deliverError(callback, BusinessCode.RETURN_DATA_ERROR)
                    }
                }

                else -> {}
            }
            // Returning true leaves the poller registered after states 0 and 3, so a later
            // cancelPendingOrderQuery still finds it. State 2 clears it inside the poller
            // regardless.
            true
        }
    }

    /**
     * Asks Google for purchases already made and sends each one through the same dedupe,
     * verification and consume path. Records come only from the Purchase payload, and a null
     * Purchase is ignored without any callback.
     */
    fun queryPurchase(purchaseResultCallback: ICallback<PurchaseResult>) {
        val purchaseCallback = object : ICallback<Purchase> {
            override fun onCallback(
                code: Int,
                message: String,
                result: Purchase?,
            ) {
                result ?: return
                handlePurchaseResult(code, message, result) { responseCode, msg, response ->
                    CallbackUtils.deliver(purchaseResultCallback, responseCode, msg, response)
                }
            }
        }
        getGooglePurchase().queryPurchase(ActivityUtils.getTopActivity(), purchaseCallback)
    }

    /**
     * The poller runs on the main handler, so responses and retries are handled there. State 1 is
     * reported after posting, and its return value is not used.
     */
    fun pollOrderQuery(orderNo: String, intervalTime: Long = 0L, maxExecuteCount: Int = 1, callBack: (Response<Boolean>?, Int) -> Boolean) {
        cancelPendingOrderQuery()
        pendingOrderQuery =
            OrderQueryPoller(
                orderNo = orderNo,
                intervalTime = intervalTime,
                maxExecuteCount = maxExecuteCount,
                callBack = callBack,
            )
        ThreadUtils.getMainHandler().post(pendingOrderQuery!!)
        callBack.invoke(null, STATE_START)
    }

    /**
     * Queries the server's order status and reposts itself after intervalTime until the order is
     * confirmed or the attempts run out. A true from callBack keeps it registered as the pending
     * query, and a false clears it.
     */
    class OrderQueryPoller(
        val orderNo: String,
        val intervalTime: Long = 0L,
        val maxExecuteCount: Int = 1,
        val callBack: (Response<Boolean>?, Int) -> Boolean,
    ) : Runnable {
        var canceled = false
        /**
         * Starts at 1 and rises after each response that has a result. A retry is posted only
         * while the count stays below maxExecuteCount.
         */
        private var count = 1

        override fun run() {
            val params: MutableMap<String, String> = RequestParams()
            params["cpOrderNo"] = orderNo
            HttpHolder.instance.httpApi().request(
                WebUrl.RECHARGE_ORDER_QUERY,
                params,
                object : IResponse<Boolean>() {
                    override fun onResponse(
                        code: Int,
                        message: String,
                        response: Response<Boolean>?,
                    ) {
                        // Cancellation is checked only here, when a response arrives, so a request
                        // already sent still completes but its result is thrown away.
                        if (canceled) {
                            ILogger.getLogger("VOYAGE").warn("order query already canceled")
                            return
                        }
                        if (response?.result == null) {
                            // 请求失败，则停止轮询
                            callBack.invoke(null, STATE_FAILED)
                            setPendingOrderQuery(null)
                            return
                        }
                        // A success code with result true means the order is confirmed. Any other
                        // combination counts as not yet confirmed and uses up an attempt.
                        count++
                        if (code.isSuccess() && response.result!!) {
                            if (!callBack.invoke(response, STATE_SUCCESS)) {
                                setPendingOrderQuery(null)
                            }
                        } else {
                            if (count < maxExecuteCount) {
                                ThreadUtils.getMainHandler().postDelayed(this@OrderQueryPoller, intervalTime)
                            } else {
                                if (!callBack.invoke(response, STATE_TIMEOUT)) {
                                    setPendingOrderQuery(null)
                                }
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Reports to the operation events, with the Google pay channel, that the server order was
     * created.
     */
    private fun reportCreateOrderSuccess() {
        OperationEventBusiness.reportEvent(
            OperationEvent.CREATE_ORDER_SUCCESS,
            OperationEventBusiness.uploadArgument(BusinessCode.SUCCESS.code, null, extra1 = PayChannel.GOOGLE.extra()),
        )
    }

    private fun reportCreateOrderFailed(code: Int, failReason: String) {
        OperationEventBusiness.reportEvent(
            OperationEvent.CREATE_ORDER_FAILED,
            OperationEventBusiness.uploadArgument(code, failReason, extra1 = PayChannel.GOOGLE.extra()),
        )
    }

    /**
     * Reports a failed billing result with Google's code and message. handlePurchaseResult skips
     * this for pending purchases.
     */
    private fun reportPurchaseFailed(code: Int, failReason: String) {
        OperationEventBusiness.reportEvent(
            OperationEvent.PURCHASE_FAILED,
            OperationEventBusiness.uploadArgument(code, failReason, extra1 = PayChannel.GOOGLE.extra()),
        )
    }

    /**
     * Builds the records tied to this order and passes them as strings into the billing call. If
     * the user already owns the product, the records read from the owned purchase replace them, so
     * verification targets that earlier order.
     */
    fun launchPurchaseFlow(
        productQueryResult: ProductQueryResult,
        productConfig: ProductConfigRes,
        orderRequest: OrderRequest,
        orderResponse: OrderResponse,
        purchaseResultCallback: IResultCallback<Boolean>,
    ) {
        // 在已购买的回调方法中拉取不到参数时，使用下单时创建的记录，用于服务校验
        var purchaseCPRecord = PurchaseCPRecord(orderResponse.productId, productConfig.productType, orderResponse.cpOrderNo)
        // Declared as var because the ALREADY_OWNED branch below may replace it before it is
        // handled.
        var purchaseRecord =
            PurchaseRecord(
                orderResponse.orderNo,
                orderRequest.currency,
                orderRequest.price,
            )
        val purchaseCallback = object : ICallback<Purchase> {
            override fun onCallback(
                code: Int,
                message: String,
                result: Purchase?,
            ) {
                // Each record is replaced only if it can be read from the returned purchase.
                // Otherwise the records from this order stay in use.
                if (code == GoogleBillingCode.ALREADY_OWNED.code()) {
                    result?.let {
                        cpRecordOf(it)?.let { cpRecord ->
                            ILogger.getLogger("VOYAGE").warn("already owned purchase,use origin purchase cp record info")
                            purchaseCPRecord = cpRecord
                        }
                    }
                    result?.let {
                        orderRecordOf(it)?.let { purchaseInfo ->
                            ILogger.getLogger("VOYAGE").warn("already owned purchase,use origin purchase cp record info")
                            purchaseRecord = purchaseInfo
                        }
                    }
                }
                handlePurchaseResult(code, message, result, purchaseCPRecord, purchaseRecord) { responseCode, msg, response ->
                    CallbackUtils.deliver(purchaseResultCallback, responseCode, msg, response.result)
                }
            }
        }
        // Follows the same productDetails-first choice as createOrder, so billing uses the same
        // product object the price came from.
        if (productQueryResult.productDetails != null) {
            getGooglePurchase().purchase(
                ActivityUtils.getTopActivity(),
                productQueryResult.productDetails!!,
                purchaseCPRecord.toString(),
                purchaseRecord.toString(),
                purchaseCallback,
            )
        } else {
            getGooglePurchase().purchase(
                ActivityUtils.getTopActivity(),
                productQueryResult.skuDetails!!,
                purchaseCPRecord.toString(),
                purchaseRecord.toString(),
                purchaseCallback,
            )
        }
    }

    /**
     * Records passed in take priority, and otherwise they are read from the purchase. If either is
     * missing the result is dropped without calling function, so the caller is never answered.
     */
    private fun handlePurchaseResult(code: Int, message: String, result: Purchase?, purchaseCpRecord: PurchaseCPRecord? = null, purchaseRecord: PurchaseRecord? = null, function: (Int, String, PurchaseResult) -> Unit) {
        ILogger.getLogger("VOYAGE").info("purchase result, code: $code, message: $message")
        val cpRecord = purchaseCpRecord ?: result?.let { cpRecordOf(it) }
        val orderRecord = purchaseRecord ?: result?.let { orderRecordOf(it) }
        if (cpRecord == null || orderRecord == null) {
            ILogger.getLogger("VOYAGE").warn("purchase payload is empty, ignore")
            return
        }
        // Duplicate deliveries for an order already being handled are ignored, which stops the
        // same purchase from being verified twice at once.
        if (handledOrderNos.contains(orderRecord.orderNo)) {
            ILogger.getLogger("VOYAGE").warn("current purchase: ${orderRecord.orderNo} already handled, ignore")
            return
        }
        handledOrderNos.add(orderRecord.orderNo)
        // A pending purchase is neither reported as a success nor as a failure. ALREADY_OWNED is
        // reported as a failure but still goes on to verification below when it has its purchase.
        if (code.isSuccess()) {
            reportPurchaseSuccess(cpRecord, orderRecord, result!!)
        } else if (code != GoogleBillingCode.BILLING_PENDING.code()) {
            reportPurchaseFailed(code, message)
        }
        // For plain failures, including pending ones and ALREADY_OWNED without the owned purchase,
        // the order number is released right away and the caller gets false without any server
        // check.
        if (!code.isSuccess() && (code != GoogleBillingCode.ALREADY_OWNED.code() || result == null)) {
            handledOrderNos.remove(orderRecord.orderNo)
            function.invoke(code, message, PurchaseResult(cpRecord, false))
            return
        }
        // Verification runs for success and ALREADY_OWNED with its purchase. The order number is
        // released only when verification, and any consume step, has finished.
        verifyPurchase(result!!, cpRecord, orderRecord) { responseCode, msg, verifySuccess ->
            handledOrderNos.remove(orderRecord.orderNo)
            function.invoke(responseCode, msg, PurchaseResult(cpRecord, verifySuccess))
        }
    }

    /**
     * Sends the purchase token to the server with the order number and product id. Server success
     * and PURCHASE_ALREADY_VERIFIED are both treated as verified, and only consumable products are
     * consumed then.
     */
    fun verifyPurchase(
        purchase: Purchase,
        purchaseCPRecord: PurchaseCPRecord,
        purchaseRecord: PurchaseRecord,
        callback: (Int, String, Boolean) -> Unit,
    ) {
        val params: MutableMap<String, String> = RequestParams()
        params["productId"] = purchaseCPRecord.productId
        params["purchaseToken"] = purchase.purchaseToken
        params["orderNo"] = purchaseRecord.orderNo

        HttpHolder.instance.httpApi().request(
            WebUrl.RECHARGE_GOOGLE_VERIFY,
            params,
            object : IResponse<Boolean>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    response: Response<Boolean>?,
                ) {
                    // A missing response or a missing result counts as not verified, while the
                    // server's code is still passed through.
                    val result = if (response == null || response.result == null) false else response.result!!
                    if (code.isSuccess() || code == BusinessCode.PURCHASE_ALREADY_VERIFIED.code) {
                        // 对于可重复购买类型的产品，服务端验证成功后发起消费操作
                        // 其他类型的产品不消费
                        if (googleProductTypeOf(purchaseCPRecord.productType) == GoogleProductType.CONSUME) {
                            ILogger.getLogger("VOYAGE").info("repeatable product, consume")
                            // The callback waits for the consume to finish but does not depend on
                            // it. Consume failures are only logged, and the verify code and result
                            // are delivered as they came.
                            consumePurchase(purchase) {
                                callback.invoke(code, message, result)
                            }
                        } else {
                            ILogger.getLogger("VOYAGE").info("not repeatable product, don't consume")
                            callback.invoke(code, message, result)
                        }
                    } else {
                        callback.invoke(code, message, result)
                    }
                }
            },
        )
    }

    /**
     * Always calls function once the consume callback arrives, whether the consume succeeded or
     * failed.
     */
    private fun consumePurchase(purchase: Purchase, function: () -> Unit) {
        getGooglePurchase().consumePurchase(
            ActivityUtils.getTopActivity(),
            purchase,
            object : IJsonCallback {
                override fun onCallback(
                    code: Int,
                    message: String,
                    jsonResult: String?,
                ) {
                    if (code.isSuccess()) {
                        ILogger.getLogger("VOYAGE").info("consume success")
                    } else {
                        ILogger.getLogger("VOYAGE").warn("consume failed, code: $code, message: $message")
                    }
                    function.invoke()
                }
            },
        )
    }

    /**
     * Sends the operation success event plus an AppsFlyer purchase event. Revenue is the price
     * sent at order creation, and a null currency is sent as an empty string.
     */
    private fun reportPurchaseSuccess(purchaseCPRecord: PurchaseCPRecord, purchaseRecord: PurchaseRecord, purchase: Purchase) {
        OperationEventBusiness.reportEvent(
            OperationEvent.PURCHASE_SUCCESS,
            OperationEventBusiness.uploadArgument(BusinessCode.SUCCESS.code, null, extra1 = PayChannel.GOOGLE.extra()),
        )

        AppsflyerEventBusiness.logEvent(
            "af_purchase",
            mutableMapOf(
                AppsflyerEventBusiness.PARAMS_OPENID to IRuntimeConfig.require().openId,
                AppsflyerEventBusiness.PARAMS_PRODUCT_ID to purchaseCPRecord.productId,
                AppsflyerEventBusiness.PARAMS_PRODUCT_NUM to purchase.quantity,
                "af_currency" to (purchaseRecord.currency ?: ""),
                "af_revenue" to purchaseRecord.price
            )
        )
    }
}
