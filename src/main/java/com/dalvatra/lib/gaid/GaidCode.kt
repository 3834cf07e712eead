/*
 * The answer codes of the advertising id client.
 */
package com.dalvatra.lib.gaid

import com.dalvatra.lib.api.ICode

enum class GaidCode(private val code: Int, private val message: String) : ICode {
    SUCCESS(0, "success"),
    /** Play services answered without an id, e.g. when the user deleted it. */
    EMPTY_ID(-6001, "advertising id is empty"),
    /** Play services is missing or failed; the message says why. */
    FETCH_FAILED(-6002, "advertising id fetch failed");

    override fun code(): Int = code

    override fun message(): String = message
}
