/*
 * The reply of a login request. On success it applies the login (LoginManager.onLoginSuccess) and
 * reports the login or register event, on failure the failed event; then onResult gets the reply.
 * An auto login logs in again with the login type already stored.
 */
package app.sdk.core.net

import app.login.LoginManager
import app.sdk.core.event.LoginType
import app.sdk.core.util.KeyValueCache
import com.dalvatra.voyage.enums.LoginEventExtra
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.utils.IRuntimeConfig

abstract class ResponseCallback<T> private constructor(
    private val loginType: LoginType?,
    private val autoLogin: Boolean
) : IResponse<LoginRes>() {

    constructor(loginType: LoginType) : this(loginType, false)

    constructor(autoLogin: Boolean) : this(null, autoLogin)

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(code: Int, message: String, result: Response<LoginRes>?) {
        val type = loginType ?: KeyValueCache.loginTypeOf(IRuntimeConfig.require().loginType)
        val loginRes = result?.result
        if (KeyValueCache.isSuccess(code) && loginRes != null) {
            LoginManager.onLoginSuccess(loginRes, type, false)
            LoginManager.reportLoginSuccess(loginRes.register, LoginEventExtra.parse(type), autoLogin)
        } else {
            LoginManager.reportLoginFailed(code, message, LoginEventExtra.parse(type), autoLogin)
        }
        onResult(code, message, result as Response<T>?, false)
    }

    abstract fun onResult(code: Int, message: String, response: Response<T>?, cancelClosing: Boolean)
}
