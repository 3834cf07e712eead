/*
 * Reads a properties file from the application's assets.
 */
package com.dalvatra.voyage.utils

import com.blankj.utilcode.util.Utils
import java.util.Properties

object PropertiesUtils {

    fun requireInstance(name: String): Properties = Properties().apply {
        Utils.getApp().assets.open(name).use { load(it) }
    }
}
