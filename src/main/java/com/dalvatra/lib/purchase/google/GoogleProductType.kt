/*
 * The kinds of Play product the SDK sells, each with the Play Billing product type it is queried
 * and bought under. Consumable and non-consumable products are both Play's in-app products; only
 * the SDK tells them apart (it consumes the first after verification).
 */
package com.dalvatra.lib.purchase.google

import com.android.billingclient.api.BillingClient

enum class GoogleProductType(val productType: String) {
    CONSUME(BillingClient.ProductType.INAPP),
    NON_CONSUME(BillingClient.ProductType.INAPP),
    SUBS(BillingClient.ProductType.SUBS),
}
