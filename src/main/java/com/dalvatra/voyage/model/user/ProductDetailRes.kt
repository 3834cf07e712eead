/*
 * A product's server config together with its store price.
 */
package com.dalvatra.voyage.model.user

import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.model.response.ProductConfigRes

data class ProductDetailRes(val config: ProductConfigRes, val localize: ProductLocalizeConfig) : IModel
