/*
 * The SDK's side of a purchase: the server order number and the price shown to the user, carried
 * through Play billing as one string like PurchaseCPRecord.
 */
package com.dalvatra.voyage.model

import app.login.PurchaseManager

data class PurchaseRecord(
    val orderNo: String,
    val currency: String?,
    val price: Double
) {
    override fun toString(): String = listOf(orderNo, currency ?: "", price).joinToString(PurchaseManager.SYMBOL)

    companion object {
        fun parse(text: String?): PurchaseRecord? {
            val parts = text?.split(PurchaseManager.SYMBOL) ?: return null
            if (parts.size != 3) return null
            return PurchaseRecord(parts[0], parts[1].ifEmpty { null }, parts[2].toDoubleOrNull() ?: return null)
        }
    }
}
