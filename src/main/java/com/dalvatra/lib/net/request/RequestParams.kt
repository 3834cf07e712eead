/*
 * Request parameters as strings; Booleans are sent as "true"/"false" and a null value is left out.
 */
package com.dalvatra.lib.net.request

class RequestParams : HashMap<String, String>() {

    fun put(key: String, value: Boolean) = put(key, value.toString())

    @JvmName("putNullable")
    fun put(key: String, value: String?) {
        if (value != null) put(key, value)
    }
}
