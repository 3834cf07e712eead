/*
 * Holds a purchase order and turns it into a sorted, signed parameter map; price and currency must
 * be set before toParamBody runs.
 */
package com.dalvatra.voyage.model.request

import app.sdk.core.util.KeyValueCache

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.utils.IRuntimeConfig

import java.util.TreeMap

data class OrderRequest(var cpOrderNo: String,
                        var productId: String,
                        var extra: Map<String, Any?>? = emptyMap()) : IModel {

    var price: Double = 0.0

    private val productCount: Int = 1

    var openId : String = IRuntimeConfig.require().openId

    var currency: String? = null

    private val purchaseChannel: Int = 2


    fun toParamBody(): Map<String, Any> {
        val map: MutableMap<String, Any> = TreeMap()

        map["price"] = price
        map["openId"] = openId
        map["cpOrderNo"] = cpOrderNo
        map["productId"] = productId
        map["productCount"] = productCount
        map["purchaseChannel"] = purchaseChannel
        currency?.run { map["currency"] = this }


        // Replacing null here makes the extra entry an empty JSON object rather than null, and the
        // property keeps the empty map afterwards.
        if (extra == null) {
            extra = emptyMap()
        }

        map["extra"] = GsonUtils.toJson(extra)

        // The sign is computed last, over the sorted entries already present, so the sign entry
        // never covers itself.
        map["sign"] = KeyValueCache.encrypt(KeyValueCache.sign(map))

        return map
    }
}
