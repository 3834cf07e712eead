/*
 * The game's side of a purchase, carried through Play billing as one string: toString joins the
 * fields with PurchaseManager.SYMBOL and parse reads them back.
 */
package com.dalvatra.voyage.model

import app.login.PurchaseManager

data class PurchaseCPRecord(
    val productId: String,
    val productType: Int,
    val cpOrderNo: String
) {
    override fun toString(): String = listOf(productId, productType, cpOrderNo).joinToString(PurchaseManager.SYMBOL)

    companion object {
        fun parse(text: String?): PurchaseCPRecord? {
            val parts = text?.split(PurchaseManager.SYMBOL) ?: return null
            if (parts.size != 3) return null
            return PurchaseCPRecord(parts[0], parts[1].toIntOrNull() ?: return null, parts[2])
        }
    }
}
