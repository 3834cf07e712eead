/*
 * Runs the account sign-in flows: a provider SDK (Google account or one-tap credential, Facebook,
 * LINE) hands back a result, a callback reports an authorisation event, and the token is then
 * either logged in or bound to the current guest account through an HTTP request. Server replies
 * come back through small callback classes. These update shared state in IRuntimeConfig (token,
 * loginRes, sdkStatus, loginType, uniqueId), report operation events, and finally deliver the code
 * and message to the caller's callback. Guest login is chained: ensureGuestSession settles a
 * unique id, guestCheck asks the server about it, and only a successful check leads to guestLogin.
 * The header interceptor's token is added on login and removed on clearSession or a failed auto
 * login, so later requests carry whatever session state these methods last set.
 */
package app.login

import android.content.Context
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.authentication.facebook.MetaAuthenticationClient
import com.dalvatra.lib.authentication.facebook.MetaCode
import com.dalvatra.lib.authentication.google.GoogleClient
import com.dalvatra.lib.authentication.google.GoogleCode
import com.dalvatra.lib.authentication.google.GoogleOneKeyClient
import com.dalvatra.lib.authentication.line.LineAuthenticationClient
import com.dalvatra.lib.authentication.line.LineCode
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.business.AppsflyerEventBusiness
import com.dalvatra.voyage.business.OperationEventBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.LoginEventExtra
import com.dalvatra.voyage.enums.LoginEventExtra2
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils
import com.linecorp.linesdk.auth.LineLoginResult
import app.sdk.core.util.KeyValueCache
import app.sdk.core.util.deliver
import app.sdk.core.util.deliverBusinessCode
import app.sdk.core.util.deliverDefault
import app.sdk.core.util.deliverUnit
import app.sdk.core.net.ResponseCallback
import app.sdk.core.storage.UniqueIdStore
import app.sdk.core.event.AppsflyerEvent
import app.sdk.core.event.LoginType
import app.sdk.core.event.OperationEvent

/**
 * The nested callback classes call this object's private request and report methods directly, so
 * each provider flow is a chain of SDK callback, then request, then response callback.
 */
object LoginManager : PurchaseBase() {

    private class AutoLoginResponse(private val callback: IResultCallback<LoginRes>)
        : ResponseCallback<LoginRes>(true) {

        override fun onResult(
            code: Int,
            message: String,
            response: Response<LoginRes>?,
            cancelClosing: Boolean
        ) {
            ILogger.getLogger("VOYAGE")
                .debug("auto login code: $code, message: $message")
            // Any non-success code removes the token that autoLogin put on the header interceptor
            // before the request, so a rejected token is not attached to later requests; the
            // result is delivered in both cases.
            if (!KeyValueCache.isSuccess(code)) {
                HttpHolder.instance.headerInterceptor.removeToken()
            }
            deliver(callback, code, message, response)
        }

    }

    /**
     * Passes the server's Facebook login reply straight through; the LoginType given to
     * ResponseCallback is the only difference between this class, GoogleLoginResponse and
     * LineLoginResponse.
     */
    private class FacebookLoginResponse(private val callback: ICallback<*>?)
        : ResponseCallback<Any?>(LoginType.FACEBOOK) {

        override fun onResult(
            code: Int,
            message: String,
            response: Response<Any?>?,
            cancelClosing: Boolean
        ) {
            deliver(callback, code, message, response)
        }

    }

    private class GoogleLoginResponse(private val callback: ICallback<*>?)
        : ResponseCallback<Any?>(LoginType.GOOGLE) {
        override fun onResult(
            code: Int,
            message: String,
            response: Response<Any?>?,
            cancelClosing: Boolean
        ) {
            deliver(callback, code, message, response)
        }
    }

    private class LogoutCallback(private val callback: ICallback<String>)
        : IResponse<String>() {

        override fun onResponse(code: Int, message: String, result: Response<String>?) {
            deliver(callback, code, message, result)
        }

    }

    /**
     * Receives the account from GoogleClient.sign. Only GoogleCode.LOGIN_BY_ID counts as success,
     * and its id token is logged in or bound according to isLogin, which signInGoogle fixes when
     * it builds this object. Any other code is reported as an authorisation failure and delivered
     * with the SDK's own code and message.
     */
    private class GoogleLoginCallback(
        private val isLogin: Boolean,
        private val callback: ICallback<*>?
    ) : ICallback<GoogleSignInAccount?> {

        override fun onCallback(
            code: Int,
            message: String,
            account: GoogleSignInAccount?
        ) {
            if (
                code == GoogleCode.LOGIN_BY_ID.code()
            ) {
                reportThirdAuthSuccess(isLogin, LoginType.GOOGLE)
                if (isLogin) {
                    loginGoogle(account!!.idToken!!, callback)
                } else {
                    bindGoogle(account!!.idToken!!, callback)
                }
            } else {
                reportThirdAuthFailed(isLogin, LoginType.GOOGLE, code, message)
                deliverDefault(callback, code, message)
            }
        }
    }

    /**
     * All three bind responses share one shape. On success, handleBindSuccess replaces the guest
     * unique id; on failure, a BOUND_FAILED event is sent. The caller receives the server result
     * only after that state change or report.
     */
    private class GoogleBoundCallback(private val callback: ICallback<*>?)
        : IResponse<Any?>() {

        override fun onResponse(code: Int, message: String, result: Response<Any?>?) {
            if (KeyValueCache.isSuccess(code)) {
                handleBindSuccess(LoginType.GOOGLE)
            } else {
                reportBindFailed(code, message, LoginType.GOOGLE)
            }
            deliver(callback, code, message, result)
        }

    }

    /**
     * In the one-tap variant, a password credential (LOGIN_BY_PASSWORD) still counts as a
     * successful authorisation for the event, but it carries no id token to send. The caller
     * therefore gets BusinessCode.UNSUPPORT_GOOGLE_PASSWORD and no server request is made.
     */
    private class GoogleSignInCallback(
        private val isLogin: Boolean,
        private val callback: ICallback<*>?
    ) : ICallback<SignInCredential?> {

        override fun onCallback(
            code: Int,
            message: String,
            credential: SignInCredential?
        ) {
            if (
                code == GoogleCode.LOGIN_BY_ID.code()
            ) {
                reportThirdAuthSuccess(isLogin, LoginType.GOOGLE)
                if (isLogin) {
                    loginGoogle(credential!!.googleIdToken!!, callback)
                } else {
                    bindGoogle(credential!!.googleIdToken!!, callback)
                }
            } else if (code == GoogleCode.LOGIN_BY_PASSWORD.code()) {
                reportThirdAuthSuccess(isLogin, LoginType.GOOGLE)
                deliverBusinessCode(
                    callback,
                    BusinessCode.UNSUPPORT_GOOGLE_PASSWORD
                )
            } else {
                reportThirdAuthFailed(isLogin, LoginType.GOOGLE, code, message)
                deliverDefault(callback, code, message)
            }
        }
    }

    private class FacebookBoundCallback(private val callback: ICallback<*>?)
        : IResponse<Any?>() {

        override fun onResponse(code: Int, message: String, result: Response<Any?>?) {
            if (KeyValueCache.isSuccess(code)) {
                handleBindSuccess(LoginType.FACEBOOK)
            } else {
                reportBindFailed(code, message, LoginType.FACEBOOK)
            }
            deliver(callback, code, message, result)
        }

    }

    /**
     * Both SUCCESS and ALREADY_LOGIN count as authorised, so a user already signed in to the
     * Facebook SDK proceeds with that session's access token.
     */
    private class FacebookLoginCallback(
        private val isLogin: Boolean,
        private val callback: ICallback<*>?
    ) : ICallback<LoginResult?> {

        override fun onCallback(
            code: Int,
            message: String,
            result: LoginResult?
        ) {
            if (
                code == MetaCode.SUCCESS.code()
                || code == MetaCode.ALREADY_LOGIN.code()
            ) {
                reportThirdAuthSuccess(isLogin, LoginType.FACEBOOK)
                if (isLogin) {
                    loginFacebook(result!!.accessToken.token, callback)
                } else {
                    bindFacebook(result!!.accessToken.token, callback)
                }
            } else {
                reportThirdAuthFailed(isLogin, LoginType.FACEBOOK, code, message)
                deliverDefault(callback, code, message)
            }
        }
    }

    private class LineBoundCallback(private val callback: ICallback<*>?)
        : IResponse<Any?>() {

        override fun onResponse(code: Int, message: String, result: Response<Any?>?) {
            if (KeyValueCache.isSuccess(code)) {
                handleBindSuccess(LoginType.LINE)
            } else {
                reportBindFailed(code, message, LoginType.LINE)
            }
            deliver(callback, code, message, result)
        }

    }

    /**
     * Success is LineCode.SUCCESS only; the string form of the credential's access token is what
     * the server receives for login or bind.
     */
    private class LineLoginCallback(
        private val isLogin: Boolean,
        private val callback: ICallback<*>?
    ) : ICallback<LineLoginResult?> {

        override fun onCallback(
            code: Int,
            message: String,
            result: LineLoginResult?
        ) {
            if (code == LineCode.SUCCESS.code()) {
                reportThirdAuthSuccess(isLogin, LoginType.LINE)
                if (isLogin) {
                    loginLine(result!!.lineCredential!!.accessToken.tokenString, callback)
                } else {
                    bindLine(result!!.lineCredential!!.accessToken.tokenString, callback)
                }
            } else {
                reportThirdAuthFailed(isLogin, LoginType.LINE, code, message)
                deliverDefault(callback, code, message)
            }
        }
    }

    private class LineLoginResponse(private val callback: ICallback<*>?)
        : ResponseCallback<Any?>(LoginType.LINE) {

        override fun onResult(
            code: Int,
            message: String,
            response: Response<Any?>?,
            cancelClosing: Boolean
        ) {
            deliver(callback, code, message, response)
        }

    }

    /**
     * Reply to guestCheck. After a possible id swap, guestLogin runs and sends whatever id is now
     * in runtime config. On failure the chain stops here: a guest login failure with flag false is
     * reported and the server reply is delivered.
     */
    private class GuestCheckCallback(private val callback: ICallback<*>?)
        : IResponse<Any?>() {

        override fun onResponse(code: Int, message: String, result: Response<Any?>?) {
            if (KeyValueCache.isSuccess(code)) {
                // The server rejected the current unique id, so a fresh one is created and stored
                if (!(result!!.result!! as Boolean)) {
                    // The new id is written to runtime config first because guestLogin reads
                    // uniqueId from there, then saved through UniqueIdStore so both hold the same
                    // value.
                    IRuntimeConfig.require().uniqueId = ParamsUtils.createNewUniqueId()
                    UniqueIdStore.saveUniqueId(IRuntimeConfig.require().uniqueId)
                }
                guestLogin(callback)
            } else {
                reportLoginFailed(code, message, LoginEventExtra.GUEST, false)
                deliver(callback, code, message, result)
            }
        }
    }

    private class GuestLoginResponse(private val callback: ICallback<*>?)
        : ResponseCallback<Any?>(LoginType.GUEST) {
        override fun onResult(
            code: Int,
            message: String,
            response: Response<Any?>?,
            cancelClosing: Boolean
        ) {
            // Only the operation event differs by outcome; the reply is delivered to the caller
            // either way.
            if (KeyValueCache.isSuccess(code)) {
                OperationEventBusiness.reportEvent(OperationEvent.GUEST_LOGIN_SUCCESS)
            } else {
                OperationEventBusiness.reportEvent(OperationEvent.GUEST_LOGIN_FAILED)
            }
            deliver(callback, code, message, response)
        }
    }

    /**
     * Whatever code syncUniqueId reports, the flow continues with guestCheck on the unique id
     * currently in runtime config, and the server check decides whether it is accepted.
     */
    private class LoginCompleteCallback(private val callback: ICallback<*>?)
        : ICallback<Unit?> {

        override fun onCallback(code: Int, message: String, result: Unit?) {
            guestCheck(callback)
        }
    }

    /**
     * First-time id setup. A success code makes the returned string the unique id.
     * WINDOW_WAS_CLOSED notifies the caller with that code, assigns no id and ends the flow. Any
     * other code falls back to the device uuid. guestCheck then runs after the other branches.
     */
    private class UniqueIdInitCallback(private val callback: ICallback<*>?)
        : ICallback<String?> {

        override fun onCallback(
            code: Int,
            message: String,
            uniqueId: String?
        ) {
            ILogger.getLogger("VOYAGE")
                .info("first init unique id, code: $code, result: $uniqueId")
            if (KeyValueCache.isSuccess(code)) {
                IRuntimeConfig.require().uniqueId = uniqueId!!
            } else if (code == BusinessCode.WINDOW_WAS_CLOSED.code) {
                deliverDefault(callback, code, message)
                return
            } else {
                IRuntimeConfig.require().uniqueId = IRuntimeConfig.require().uuid
            }
            guestCheck(callback)
        }
    }

    /**
     * isLogin chooses the path taken after Google authorisation: true logs in with the id token,
     * false binds it to the guest account named by the current unique id.
     */
    fun <T> signInGoogle(
        context: Context,
        isLogin: Boolean,
        serverClientId: String,
        callback: ICallback<T>
    ) {
        GoogleClient.sign(
            context, serverClientId,
            GoogleLoginCallback(isLogin, callback)
        )
    }

    /**
     * Same flow as signInGoogle but through GoogleOneKeyClient, whose result may be a password
     * credential rather than an id token.
     */
    fun <T> signInGoogleOneKey(
        context: Context,
        isLogin: Boolean,
        serverClientId: String,
        callback: ICallback<T>
    ) {
        GoogleOneKeyClient.sign(
            context, serverClientId,
            GoogleSignInCallback(isLogin, callback)
        )
    }

    /**
     * applicationID and clientToken go straight to MetaAuthenticationClient.login; the resulting
     * access token is then logged in or bound according to isLogin.
     */
    fun <T> signInFacebook(
        context: Context,
        isLogin: Boolean,
        applicationID: String,
        clientToken: String,
        callback: ICallback<T>
    ) {
        MetaAuthenticationClient.login(
            context, applicationID, clientToken,
            FacebookLoginCallback(isLogin, callback)
        )
    }

    /**
     * channelId goes to LineAuthenticationClient.signIn; LineLoginCallback then chooses login or
     * bind.
     */
    fun <T> signInLine(
        context: Context,
        isLogin: Boolean,
        channelId: String,
        callback: ICallback<T>
    ) {
        LineAuthenticationClient.signIn(
            context, channelId,
            LineLoginCallback(isLogin, callback)
        )
    }

    /**
     * Resumes a stored session. If the stored token is empty, the caller gets
     * LOGIN_FAILED_EMPTY_TOKEN at once and nothing is sent. Otherwise the token goes on the header
     * interceptor before the request, so SECURITY_LOGIN is sent with it attached.
     */
    fun autoLogin(callback: IResultCallback<LoginRes>) {
        val token = IRuntimeConfig.require().token
        if (token.isEmpty()) {
            deliverBusinessCode(callback, BusinessCode.LOGIN_FAILED_EMPTY_TOKEN)
            return
        }
        HttpHolder.instance.headerInterceptor.addToken(token)
        val params = KeyValueCache.params()
        // cancelClosing is sent as false here, as in the three provider login requests.
        params.put("cancelClosing", false)
        HttpHolder.instance.httpApi().request(
            WebUrl.SECURITY_LOGIN, params,
            AutoLoginResponse(callback)
        )
    }

    /**
     * Completes a login identified by traceId. On success, onLoginSuccess stores the result under
     * the login type already recorded in runtime config, and then the event is reported. That
     * order matters because reportLoginSuccess throws while loginRes is still null.
     */
    fun continueLogin(traceId: String, callback: IResultCallback<LoginRes>) {
        val params: RequestParams = RequestParams()
        params.put("traceId", traceId)
        // traceType is always sent as "0".
        params.put("traceType", "0")
        HttpHolder.instance.httpApi()
            .request(WebUrl.CONTINUE_LOGIN, params, object : IResponse<LoginRes>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    result: Response<LoginRes>?
                ) {
                    if (KeyValueCache.isSuccess(code)) {
                        onLoginSuccess(
                            result!!.result!!,
                            KeyValueCache.loginTypeOf(IRuntimeConfig.require().loginType),
                            false
                        )
                        // The register flag of the reply chooses between REGISTER_SUCCESS and
                        // LOGIN_SUCCESS.
                        reportLoginSuccess(result.result!!.register, LoginEventExtra.CONTINUE_LOGIN, false)
                    } else {
                        reportLoginFailed(code, message, LoginEventExtra.CONTINUE_LOGIN, false)
                    }
                    deliver(callback, code, message, result)
                }
            })
    }

    /**
     * Only sends the server request and delivers its reply; it does not call clearSession, so
     * local state stays as it was.
     */
    fun logout(callback: ICallback<String>) {
        logoutRemote(callback)
    }

    /**
     * Local only: clears the session state and reports SUCCESS synchronously without any server
     * request.
     */
    fun logoutWithCallback(callback: ICallback<Unit>) {
        clearSession()
        deliverUnit(callback, BusinessCode.SUCCESS)
    }

    private fun logoutRemote(callback: ICallback<String>) {
        // The request carries null params, so only what the header interceptor attaches goes with
        // it.
        HttpHolder.instance.httpApi()
            .request(WebUrl.SECURITY_LOGOUT, null, LogoutCallback(callback))
    }

    /**
     * Reads uniqueId at call time, so it must run after the id has been settled, as every path in
     * ensureGuestSession and the id callbacks does.
     */
    private fun guestCheck(callback: ICallback<*>?) {
        val params = RequestParams()
        params.put("uniqueId", IRuntimeConfig.require().uniqueId)
        HttpHolder.instance.httpApi()
            .request(WebUrl.SECURITY_GUEST_CHECK, params, GuestCheckCallback(callback))
    }

    /**
     * Called only from GuestCheckCallback after a successful check; it sends the common params
     * plus the unique id.
     */
    private fun guestLogin(callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("uniqueId", IRuntimeConfig.require().uniqueId)
        HttpHolder.instance.httpApi()
            .request(
                WebUrl.SECURITY_GUEST_LOGIN, params,
                GuestLoginResponse(callback)
            )
    }

    /**
     * Provider login requests send the SDK token together with the common params from
     * KeyValueCache.params(), and set cancelClosing to false.
     */
    private fun loginFacebook(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("cancelClosing", false)
        HttpHolder.instance.httpApi()
            .request(
                WebUrl.FACEBOOK_LOGIN, params,
                FacebookLoginResponse(callback)
            )
    }

    /**
     * Bind requests send uniqueId instead of cancelClosing, naming the guest account the token is
     * linked to; after success, handleBindSuccess replaces that id.
     */
    private fun bindFacebook(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("uniqueId", IRuntimeConfig.require().uniqueId)
        HttpHolder.instance.httpApi()
            .request(WebUrl.SECURITY_GUEST_BOUND_FACEBOOK, params, FacebookBoundCallback(callback))
    }

    /**
     * Same request shape as loginFacebook, with the Google id token and the GOOGLE_LOGIN url.
     */
    private fun loginGoogle(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("cancelClosing", false)
        HttpHolder.instance.httpApi()
            .request(WebUrl.GOOGLE_LOGIN, params, GoogleLoginResponse(callback))
    }

    /**
     * Same shape as bindFacebook; GoogleBoundCallback handles the id swap and the events.
     */
    private fun bindGoogle(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("uniqueId", IRuntimeConfig.require().uniqueId)
        HttpHolder.instance.httpApi().request(
            WebUrl.SECURITY_GUEST_BOUND_GOOGLE, params,
            GoogleBoundCallback(callback)
        )
    }

    /**
     * Same shape as the other login requests, carrying the LINE access token string.
     */
    private fun loginLine(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("cancelClosing", false)
        HttpHolder.instance.httpApi()
            .request(WebUrl.LINE_LOGIN, params, LineLoginResponse(callback))
    }

    /**
     * Same shape as the other bind requests; the reply goes to LineBoundCallback.
     */
    private fun bindLine(token: String?, callback: ICallback<*>?) {
        val params = KeyValueCache.params()
        params.put("token", token)
        params.put("uniqueId", IRuntimeConfig.require().uniqueId)
        HttpHolder.instance.httpApi()
            .request(WebUrl.SECURITY_GUEST_BOUND_LINE, params, LineBoundCallback(callback))
    }

    /**
     * Returns the status to INITIALIZED and drops the header token, so later requests go out
     * without it. It also calls the logout of the operation events and refreshes the notification
     * permission state; loginRes and uniqueId are not changed here.
     */
    fun clearSession() {
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZED
        HttpHolder.instance.headerInterceptor.removeToken()
        OperationEventBusiness.logout()
        LocalNotificationManager.updatePermission()
    }

    // After binding a third-party account, the guest unique id is replaced by a new one
    private fun handleBindSuccess(loginType: LoginType) {
        // The provider becomes the recorded login type before the id swap, and the BOUND_SUCCESS
        // event carries the provider's extra through LoginEventExtra.parse.
        IRuntimeConfig.require().loginType = loginType.code()
        IRuntimeConfig.require().uniqueId = ParamsUtils.createNewUniqueId()
        UniqueIdStore.saveUniqueId(IRuntimeConfig.require().uniqueId)
        OperationEventBusiness.reportEvent(
            OperationEvent.BOUND_SUCCESS,
            OperationEventBusiness.uploadArgument(
                BusinessCode.SUCCESS.code, null, false,
                LoginEventExtra.parse(loginType).extra()
            )
        )
    }

    /**
     * Applies a successful login. Local notifications are cleared, the new token goes on the
     * header interceptor for following requests, and loginRes, LOGINED status and login type are
     * stored in runtime config.
     */
    fun onLoginSuccess(
        loginRes: LoginRes,
        loginType: LoginType,
        addReward: Boolean
    ) {
        LocalNotificationManager.clearAll()
        HttpHolder.instance.headerInterceptor.addToken(loginRes.token)
        IRuntimeConfig.require().loginRes = loginRes
        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
        IRuntimeConfig.require().loginType = loginType.code()
    }

    /**
     * Must run after onLoginSuccess, or the null check throws IllegalStateException; continueLogin
     * keeps that order. It sends an operation event with extra1 and isAutoLogin mapped through
     * LoginEventExtra2, and an AppsflyerEvent carrying af_openid taken from runtime config.
     */
    fun reportLoginSuccess(isRegister: Boolean, extra1: LoginEventExtra, isAutoLogin: Boolean) {
        if (IRuntimeConfig.require().loginRes == null) {
            throw IllegalStateException("report login success event but login model is null")
        }
        OperationEventBusiness.reportEvent(
            if (isRegister) OperationEvent.REGISTER_SUCCESS else OperationEvent.LOGIN_SUCCESS,
            OperationEventBusiness.uploadArgument(
                BusinessCode.SUCCESS.code, null, false,
                extra1.extra(), LoginEventExtra2.parse(isAutoLogin).extra()
            )
        )
        AppsflyerEventBusiness.logEvent(
            if (isRegister) AppsflyerEvent.REGISTER_NEW else AppsflyerEvent.LOGIN,
            mutableMapOf(AppsflyerEventBusiness.PARAMS_OPENID to IRuntimeConfig.require().openId)
        )
    }

    /**
     * Failure counterpart of reportLoginSuccess: same argument layout, but with the server code
     * and message in place of SUCCESS and null, and no AppsflyerEvent.
     */
    fun reportLoginFailed(
        code: Int,
        message: String,
        extra1: LoginEventExtra,
        isAutoLogin: Boolean
    ) {
        OperationEventBusiness.reportEvent(
            OperationEvent.LOGIN_FAILED,
            OperationEventBusiness.uploadArgument(
                code, message, false,
                extra1.extra(), LoginEventExtra2.parse(isAutoLogin).extra()
            )
        )
    }

    /**
     * Reported as soon as the provider SDK authorises the user, before any server request; isLogin
     * chooses between the login and the bind event name.
     */
    private fun reportThirdAuthSuccess(isLogin: Boolean, loginType: LoginType) {
        OperationEventBusiness.reportEvent(
            if (isLogin) OperationEvent.THIRD_LOGIN_AUTHOR_SUCCESS else OperationEvent.THIRD_BOUND_AUTHOR_SUCCESS,
            OperationEventBusiness.uploadArgument(
                BusinessCode.SUCCESS.code, null, false,
                LoginEventExtra.parse(loginType).extra()
            )
        )
    }

    /**
     * Reported when the provider SDK returns a non-success code; the SDK's code and message are
     * uploaded unchanged.
     */
    private fun reportThirdAuthFailed(
        isLogin: Boolean,
        loginType: LoginType,
        code: Int,
        message: String?
    ) {
        OperationEventBusiness.reportEvent(
            if (isLogin) OperationEvent.THIRD_LOGIN_AUTHOR_FAILED else OperationEvent.THIRD_BOUND_AUTHOR_FAILED,
            OperationEventBusiness.uploadArgument(
                code, message, false,
                LoginEventExtra.parse(loginType).extra()
            )
        )
    }

    /**
     * Used by all three bind responses; unlike handleBindSuccess, it leaves the unique id and
     * login type as they are.
     */
    private fun reportBindFailed(code: Int, message: String?, loginType: LoginType) {
        OperationEventBusiness.reportEvent(
            OperationEvent.BOUND_FAILED,
            OperationEventBusiness.uploadArgument(
                code, message, false,
                LoginEventExtra.parse(loginType).extra()
            )
        )
    }

    /**
     * Entry point for guest login. An empty id with checkExternal asks UniqueIdStore.initUniqueId
     * and continues in UniqueIdInitCallback. An empty id without it takes the device uuid
     * directly. An existing id with checkExternal and no external document selected is synced
     * first. Otherwise guestCheck runs at once. Example: uniqueId empty and checkExternal false
     * sets uniqueId to uuid, then guestCheck, then guestLogin if the check succeeds.
     */
    fun <T> ensureGuestSession(checkExternal: Boolean, callback: ICallback<T>) {
        if (IRuntimeConfig.require().uniqueId.isEmpty()) {
            if (checkExternal) {
                UniqueIdStore.initUniqueId(UniqueIdInitCallback(callback))
            } else {
                IRuntimeConfig.require().uniqueId = IRuntimeConfig.require().uuid
                guestCheck(callback)
            }
        } else if (checkExternal && !IRuntimeConfig.require().externalDocumentSelected) {
            UniqueIdStore.syncUniqueId(
                IRuntimeConfig.require().uniqueId,
                LoginCompleteCallback(callback)
            )
        } else {
            guestCheck(callback)
        }
    }
}
