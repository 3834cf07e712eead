/*
 * The outcome of a purchase for the game: its records and whether the server verified it.
 */
package com.dalvatra.voyage.model.user

import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.model.PurchaseCPRecord

data class PurchaseResult(val cpRecord: PurchaseCPRecord, val result: Boolean) : IModel
