/*
 * The answer codes of the Google sign-in clients. Play services' own status codes (0 and small
 * positive numbers, 125xx for sign-in) are passed through unchanged, so these stay negative.
 */
package com.dalvatra.lib.authentication.google

import com.dalvatra.lib.api.ICode

enum class GoogleCode(private val code: Int, private val message: String) : ICode {
    SUCCESS(0, "success"),
    NOT_LOGIN(-3001, "google sign in was never started"),
    NO_CREDENTIALS(-3002, "no google credentials available"),
    /** Authorised with a Google account; the result holds its id token. */
    LOGIN_BY_ID(-3003, "signed in with google id token"),
    /** Authorised with a saved password; the result holds no id token. */
    LOGIN_BY_PASSWORD(-3004, "signed in with saved password"),
    CREDENTIAL_ERROR(-3005, "credential holds neither id token nor password"),
    CANCEL_LOGIN(-3006, "google sign in cancelled");

    override fun code(): Int = code

    override fun message(): String = message
}
