/*
 * The server's config of a product: the game's product id, the Play product id and its type
 * (1 consumable, 2 non-consumable, 3 subscription).
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class ProductConfigRes(
    var productId: String = "",
    var thirdProductId: String = "",
    var productType: Int = 0
) : IModel
