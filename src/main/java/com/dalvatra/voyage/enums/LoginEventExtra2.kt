/*
 * The second extra of a login event: whether the login was an automatic one.
 */
package com.dalvatra.voyage.enums

import com.dalvatra.voyage.api.EventExtra

enum class LoginEventExtra2(private val extra: String, private val comment: String) : EventExtra {
    MANUAL("0", "manual login"),
    AUTO("1", "auto login");

    companion object {
        fun parse(autoLogin: Boolean): LoginEventExtra2 = if (autoLogin) AUTO else MANUAL
    }

    override fun extra(): String = extra

    override fun comment(): String = comment
}
