/*
 * The server's login reply: the session token, the account's open id and whether the account was
 * just registered.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class LoginRes(
    var token: String = "",
    var openId: String = "",
    var register: Boolean = false
) : IModel
