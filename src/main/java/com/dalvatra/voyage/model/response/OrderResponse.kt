/*
 * A server order: its own number, the game's order number and the product.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class OrderResponse(
    var orderNo: String = "",
    var cpOrderNo: String = "",
    var productId: String = ""
) : IModel
