/*
 * Checks and makes the ids the SDK sends.
 */
package com.dalvatra.voyage.utils

import java.util.UUID

object ParamsUtils {

    /**
     * True for a usable advertising id: not blank and not the all-zero id of a limited device.
     */
    fun isOaidValid(id: String): Boolean = id.isNotBlank() && id.any { it != '0' && it != '-' }

    fun saveID(aaid: String) {
        IRuntimeConfig.require().aaid = aaid
    }

    fun createNewUniqueId(): String = UUID.randomUUID().toString()
}
