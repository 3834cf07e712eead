/*
 * Reads the application's manifest meta-data.
 */
package com.dalvatra.voyage.utils

import android.content.pm.PackageManager
import com.blankj.utilcode.util.Utils

object IMetadataUtils {

    /**
     * The meta-data value under key as a string, "" when there is none.
     */
    fun getValue(key: String): String {
        val app = Utils.getApp()
        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString() ?: ""
    }
}
