/*
 * The server's reply to an order creation.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class CreateOrderRes(var order: OrderResponse = OrderResponse()) : IModel
