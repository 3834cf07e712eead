/*
 * One operation event as uploaded to the server.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class DataCollectionRequestRes(
    var code: Int = 0,
    var behaviorKey: String = "",
    var msg: String? = null,
    var time: Long = 0
) : IModel {
    var exStr1: String? = null
    var exStr2: String? = null
}
