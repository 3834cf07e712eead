/*
 * A failed request: the HTTP status (or -1 when no reply came) and the reason.
 */
package com.dalvatra.lib.net.model

data class ErrorModel(val code: Int, val message: String)
