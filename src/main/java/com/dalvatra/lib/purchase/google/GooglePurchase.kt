/*
 * Google Play purchases on Play Billing's BillingClient, built on first use and connected again
 * whenever it is not ready. All state is touched on the main thread and every answer comes there.
 * A purchase flow's end goes to that flow's callback; purchases Play reports while no flow waits
 * for them go to the common purchase callback. The two record strings a flow is launched with
 * travel as the obfuscated account and profile ids and come back in the purchase's
 * AccountIdentifiers.
 */
package com.dalvatra.lib.purchase.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

class GooglePurchase {

    /** A purchase flow waiting for its end: the product it sells and who hears the end. */
    private class Flow(val productId: String, val productType: String, val callback: ICallback<Purchase>)

    private val logger = ILogger.getLogger("GooglePurchase")
    private var billingClient: BillingClient? = null
    /** Work waiting for the connection in progress; each gets the setup's response code. */
    private val waitingForConnection = mutableListOf<(Int) -> Unit>()
    private var commonPurchaseCallback: ICallback<Purchase>? = null
    private var flow: Flow? = null

    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        onPurchasesUpdated(result, purchases)
    }

    /**
     * Hears the purchases Play reports outside a flow, e.g. a pending payment that completed
     * later; each comes with SUCCESS or BILLING_PENDING.
     */
    fun setCommonPurchaseCallback(callback: ICallback<Purchase>) {
        commonPurchaseCallback = callback
    }

    /**
     * Answers SUCCESS with the product's ProductDetails, PRODUCT_NOT_FOUND when Play does not
     * know it under that type, or Play's failure code.
     */
    fun queryProductDetail(
        context: Context,
        productId: String,
        type: GoogleProductType,
        callback: ICallback<ProductQueryResult>,
    ) {
        connect(context, callback) { client ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(type.productType)
                .build()
            val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            client.queryProductDetailsAsync(params) { result, productDetailsList ->
                val details = productDetailsList.firstOrNull { it.productId == productId }
                when {
                    result.responseCode != BillingResponseCode.OK -> fail(callback, result)
                    details == null -> onCallback(callback, GoogleBillingCode.PRODUCT_NOT_FOUND)
                    else -> onCallback(callback, GoogleBillingCode.SUCCESS, ProductQueryResult(details))
                }
            }
        }
    }

    /**
     * Launches the purchase flow for productDetails (a subscription under its first offer). The
     * callback hears the flow's end once: each purchase with SUCCESS (purchased) or
     * BILLING_PENDING, ALREADY_OWNED with the owned purchase of the product (or null), or Play's
     * failure code such as USER_CANCELED with null.
     */
    fun purchase(
        activity: Activity?,
        productDetails: ProductDetails,
        cpRecord: String,
        orderRecord: String,
        callback: ICallback<Purchase>,
    ) {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        productDetails.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        launch(
            activity,
            Flow(productDetails.productId, productDetails.productType, callback),
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())),
            cpRecord,
            orderRecord,
        )
    }

    /**
     * The same flow for the older SkuDetails form.
     */
    fun purchase(
        activity: Activity?,
        skuDetails: SkuDetails,
        cpRecord: String,
        orderRecord: String,
        callback: ICallback<Purchase>,
    ) {
        launch(
            activity,
            Flow(skuDetails.sku, skuDetails.type, callback),
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails),
            cpRecord,
            orderRecord,
        )
    }

    /**
     * Consumes the purchase and answers SUCCESS or Play's failure code, with the purchase token
     * as data.
     */
    fun consumePurchase(activity: Activity?, purchase: Purchase, callback: IJsonCallback) {
        connect(activity, callback) { client ->
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.consumeAsync(params) { result, purchaseToken ->
                if (result.responseCode != BillingResponseCode.OK) {
                    logger.warn("consume failed: ${result.responseCode} ${result.debugMessage}")
                }
                onCallback(callback, GoogleBillingCode.of(result.responseCode), purchaseToken)
            }
        }
    }

    /**
     * Hands each owned in-app purchase that is paid for to the callback with SUCCESS, one call
     * each; pending ones are left out. A failed query answers Play's code with null.
     */
    fun queryPurchase(activity: Activity?, callback: ICallback<Purchase>) {
        connect(activity, callback) { client ->
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingResponseCode.OK) {
                    fail(callback, result)
                    return@queryPurchasesAsync
                }
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach { onCallback(callback, GoogleBillingCode.SUCCESS, it) }
            }
        }
    }

    private fun launch(
        activity: Activity?,
        flow: Flow,
        params: BillingFlowParams.Builder,
        cpRecord: String,
        orderRecord: String,
    ) {
        if (activity == null) {
            logger.warn("no activity to launch the billing flow from")
            onCallback(flow.callback, GoogleBillingCode.DEVELOPER_ERROR)
            return
        }
        connect(activity, flow.callback) { client ->
            params.setObfuscatedAccountId(cpRecord).setObfuscatedProfileId(orderRecord)
            this.flow = flow
            val result = client.launchBillingFlow(activity, params.build())
            if (result.responseCode != BillingResponseCode.OK) {
                this.flow = null
                fail(flow.callback, result)
            }
        }
    }

    /**
     * Ends the waiting flow with what Play reported. Purchases of another product than the
     * flow's (or with no flow waiting) go to the common callback, and the flow keeps waiting.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val current = flow
        val code = result.responseCode
        if (code == BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                val forFlow = current != null && current.productId in purchase.products
                if (forFlow) flow = null
                val target = if (forFlow) current!!.callback else commonPurchaseCallback
                if (target == null) {
                    logger.warn("purchase update with nobody to hear it")
                    continue
                }
                onCallback(target, codeOf(purchase), purchase)
            }
            return
        }
        if (current == null) {
            logger.warn("purchase update without a flow: $code ${result.debugMessage}")
            return
        }
        flow = null
        when (code) {
            BillingResponseCode.ITEM_ALREADY_OWNED -> answerAlreadyOwned(current)
            // OK without any purchase leaves nothing to hand on.
            BillingResponseCode.OK -> onCallback(current.callback, GoogleBillingCode.ERROR)
            else -> fail(current.callback, result)
        }
    }

    /**
     * Answers ALREADY_OWNED with the owned purchase of the flow's product, so the caller can read
     * the records that purchase was made with; null when Play lists none.
     */
    private fun answerAlreadyOwned(flow: Flow) {
        val params = QueryPurchasesParams.newBuilder().setProductType(flow.productType).build()
        billingClient!!.queryPurchasesAsync(params) { _, purchases ->
            val owned = purchases.firstOrNull { flow.productId in it.products }
            onCallback(flow.callback, GoogleBillingCode.ALREADY_OWNED, owned)
        }
    }

    private fun codeOf(purchase: Purchase): GoogleBillingCode = when (purchase.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> GoogleBillingCode.SUCCESS
        Purchase.PurchaseState.PENDING -> GoogleBillingCode.BILLING_PENDING
        else -> GoogleBillingCode.ERROR
    }

    private fun fail(callback: ICallback<Nothing>, result: BillingResult) {
        logger.warn("billing failed: ${result.responseCode} ${result.debugMessage}")
        onCallback(callback, GoogleBillingCode.of(result.responseCode))
    }

    /**
     * Runs action on the main thread with a ready client, building and connecting it first when
     * needed; a failed connection answers callback with Play's code instead.
     */
    private fun connect(context: Context?, callback: ICallback<Nothing>, action: (BillingClient) -> Unit) {
        ThreadUtils.runOnUiThread {
            val client = billingClient
                ?: BillingClient.newBuilder((context ?: Utils.getApp()).applicationContext)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build()
                    .also { billingClient = it }
            if (client.isReady) {
                action(client)
                return@runOnUiThread
            }
            waitingForConnection.add { code ->
                if (code == BillingResponseCode.OK) {
                    action(client)
                } else {
                    logger.warn("billing connection failed: $code")
                    onCallback(callback, GoogleBillingCode.of(code))
                }
            }
            if (waitingForConnection.size > 1) return@runOnUiThread
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    ThreadUtils.runOnUiThread { answerWaiting(billingResult.responseCode) }
                }

                override fun onBillingServiceDisconnected() {
                    ThreadUtils.runOnUiThread { answerWaiting(BillingResponseCode.SERVICE_DISCONNECTED) }
                }
            })
        }
    }

    private fun answerWaiting(code: Int) {
        val waiting = waitingForConnection.toList()
        waitingForConnection.clear()
        waiting.forEach { it(code) }
    }
}
