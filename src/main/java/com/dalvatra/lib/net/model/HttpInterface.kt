/*
 * One endpoint: its path (or whole URL when isFullUrl) and its HTTP method.
 */
package com.dalvatra.lib.net.model

import com.dalvatra.lib.net.enums.NetRequestEnum

interface HttpInterface {
    fun getUrl(): String

    fun getRequestMethod(): NetRequestEnum

    fun isFullUrl(): Boolean
}
