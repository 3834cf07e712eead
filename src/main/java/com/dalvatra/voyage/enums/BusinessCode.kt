/*
 * The SDK's own answer codes; SUCCESS is 0 like the server's success code.
 */
package com.dalvatra.voyage.enums

/**
 * code is public while message stays private and is read through message().
 */
enum class BusinessCode(val code: Int, private val message: String) {
    /**
     * Every SDK failure below is negative, so a non-zero value is enough to tell failure from
     * success.
     */
    SUCCESS(0, "success"),
    RETURN_DATA_ERROR(-1, "request failed or returned bad data"),
    PARAMETER_INVALID(-2, "parameter invalid"),
    NOT_INITIALIZED(-3, "sdk not initialized"),
    INIT_DUPLICATE(-4, "sdk already initialized"),
    LACK_APPSFLYER_CONFIG(-5, "appsflyer key missing in manifest meta-data"),
    NOT_LOGIN(-6, "not logged in"),
    ALREADY_LOGIN(-7, "already logged in"),
    LOGIN_FAILED_EMPTY_TOKEN(-8, "no stored token to log in with"),
    THIRD_AUTHOR_CONFIG_EMPTY(-9, "third party login not configured"),
    BOUND_FAILED(-10, "only a guest account can be bound"),
    UNSUPPORT_GOOGLE_PASSWORD(-11, "google password credential is not supported"),
    WINDOW_WAS_CLOSED(-12, "window was closed"),
    /**
     * The one positive code, so it cannot collide with the negative SDK failures.
     */
    PURCHASE_ALREADY_VERIFIED(2003, "purchase already verified");

    fun message(): String = message
}
