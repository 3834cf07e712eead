/*
 * The answer codes of the LINE login client.
 */
package com.dalvatra.lib.authentication.line

import com.dalvatra.lib.api.ICode

enum class LineCode(private val code: Int, private val message: String) : ICode {
    SUCCESS(0, "success"),
    CANCEL(-5001, "line login cancelled"),
    ERROR(-5002, "line login failed");

    override fun code(): Int = code

    override fun message(): String = message
}
