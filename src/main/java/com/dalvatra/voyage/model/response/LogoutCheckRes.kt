/*
 * The server's answer to an account closing check: whether the account is in its closing period
 * and the days it waits before closing.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class LogoutCheckRes(
    var closing: Boolean = false,
    var waitingDays: Int = 0
) : IModel
