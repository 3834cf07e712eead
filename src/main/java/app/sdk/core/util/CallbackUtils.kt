/*
 * Answers callbacks of every kind in one way: deliver gives an IJsonCallback the JSON object
 * {"code", "message", "result"} (an IResult's own result under "result", and a server reply's
 * traceId, which continueLogin takes, under "traceId"), an IResultCallback an
 * IResult, and any other callback the data as it is. The other helpers are shorter forms of it.
 */
package app.sdk.core.util

import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.purchase.google.GoogleProductType
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.model.PurchaseCPRecord
import com.dalvatra.voyage.model.PurchaseRecord
import com.dalvatra.voyage.model.response.Response

object CallbackUtils {

    fun dispatch(callback: ICallback<*>?, code: Int, message: String, result: Any?) = deliver(callback, code, message, result)

    fun deliver(callback: ICallback<*>?, code: Int, message: String, result: Any?) = app.sdk.core.util.deliver(callback, code, message, result)

    fun fail(callback: ICallback<*>?, code: BusinessCode) = deliverBusinessCode(callback, code)

    fun respond(callback: ICallback<*>?, code: BusinessCode) = deliverBusinessCode(callback, code)

    fun deliverError(callback: ICallback<*>?, code: BusinessCode) = deliverBusinessCode(callback, code)
}

@Suppress("UNCHECKED_CAST")
fun deliver(callback: ICallback<*>?, code: Int, message: String, data: Any? = null) {
    val target = callback as ICallback<Any?>? ?: return
    when (callback) {
        is IJsonCallback -> {
            val result = if (data is IResult<*>) data.getResult() else data
            val json = mutableMapOf("code" to code, "message" to message, "result" to result)
            (data as? Response<*>)?.traceId?.let { json["traceId"] = it }
            target.onCallback(code, message, GsonUtils.toJson(json))
        }
        is IResultCallback<*> -> target.onCallback(code, message, if (data == null || data is IResult<*>) data else Response(code, message, data))
        else -> target.onCallback(code, message, data)
    }
}

fun deliverBusinessCode(callback: ICallback<*>?, code: BusinessCode) = deliver(callback, code.code, code.message())

fun deliverDefault(callback: ICallback<*>?, code: Int, message: String) = deliver(callback, code, message)

fun deliverUnit(callback: ICallback<*>?, code: BusinessCode) = deliverBusinessCode(callback, code)

fun isSuccess(code: Int): Boolean = KeyValueCache.isSuccess(code)

@JvmName("isSuccessCode")
fun Int.isSuccess(): Boolean = isSuccess(this)

fun IJsonCallback.respond(code: BusinessCode) = deliverBusinessCode(this, code)

fun IJsonCallback.respond(code: Int, message: String, data: Any? = null) = deliver(this, code, message, data)

fun IJsonCallback.respondError(code: BusinessCode) = deliverBusinessCode(this, code)

/**
 * The game's record that a purchase carries as its obfuscated account id.
 */
fun cpRecordOf(purchase: Purchase): PurchaseCPRecord? =
    PurchaseCPRecord.parse(purchase.accountIdentifiers?.obfuscatedAccountId)

/**
 * The SDK's order record that a purchase carries as its obfuscated profile id.
 */
fun orderRecordOf(purchase: Purchase): PurchaseRecord? =
    PurchaseRecord.parse(purchase.accountIdentifiers?.obfuscatedProfileId)

/**
 * The Play product type of a server product type: 1 consumable, 2 non-consumable, 3 subscription.
 */
fun googleProductTypeOf(productType: Int): GoogleProductType = when (productType) {
    1 -> GoogleProductType.CONSUME
    3 -> GoogleProductType.SUBS
    else -> GoogleProductType.NON_CONSUME
}
