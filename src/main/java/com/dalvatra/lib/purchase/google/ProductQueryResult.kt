/*
 * The Play details of one product: productDetails from Play Billing's product query, or skuDetails
 * from the older SKU form. Exactly one of the two is set.
 */
package com.dalvatra.lib.purchase.google

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

class ProductQueryResult private constructor(
    val productDetails: ProductDetails?,
    val skuDetails: SkuDetails?,
) {
    constructor(productDetails: ProductDetails) : this(productDetails, null)

    constructor(skuDetails: SkuDetails) : this(null, skuDetails)
}
