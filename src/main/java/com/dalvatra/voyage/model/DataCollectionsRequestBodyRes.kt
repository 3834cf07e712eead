/*
 * The body of an operation event upload: a batch of events.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

class DataCollectionsRequestBodyRes : IModel {
    var data: MutableList<DataCollectionRequestRes>? = null
}
