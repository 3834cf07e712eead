/*
 * A product's price in the store's locale.
 */
package com.dalvatra.voyage.model.user

import com.dalvatra.lib.api.model.IModel

data class ProductLocalizeConfig(
    val currency: String?,
    val formattedPrice: String?,
    val priceAmountMicros: Long?
) : IModel
