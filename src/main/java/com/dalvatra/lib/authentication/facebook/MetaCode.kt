/*
 * The answer codes of the Facebook login client.
 */
package com.dalvatra.lib.authentication.facebook

import com.dalvatra.lib.api.ICode

enum class MetaCode(private val code: Int, private val message: String) : ICode {
    SUCCESS(0, "success"),
    /** A valid access token was already there; the result holds it and no screen was shown. */
    ALREADY_LOGIN(-4001, "already logged in to facebook"),
    CANCEL(-4002, "facebook login cancelled"),
    ERROR(-4003, "facebook login failed");

    override fun code(): Int = code

    override fun message(): String = message
}
