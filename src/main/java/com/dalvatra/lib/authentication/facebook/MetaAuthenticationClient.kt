/*
 * Logs in with Facebook. login sets the app id and client token on the Facebook SDK, then answers
 * ALREADY_LOGIN at once when the SDK still holds a valid access token. Otherwise LoginDelegate
 * opens ITransparentActivity over the current top activity, runs LoginManager's login screen from
 * it and forwards the activity result to its CallbackManager, which answers SUCCESS with the
 * LoginResult, CANCEL or ERROR.
 */
package com.dalvatra.lib.authentication.facebook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import com.blankj.utilcode.util.ActivityUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object MetaAuthenticationClient {

    /**
     * Only the public profile is asked for; the server reads the user from the access token.
     */
    private val PERMISSIONS = listOf("public_profile")

    fun login(context: Context, appId: String, clientToken: String, callback: ICallback<LoginResult?>) {
        try {
            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(clientToken)
            FacebookSdk.sdkInitialize(context.applicationContext ?: context)
        } catch (e: FacebookException) {
            ILogger.getLogger("facebook").warn("facebook sdk init failed", e)
            callback.onCallback(MetaCode.ERROR.code(), e.localizedMessage ?: MetaCode.ERROR.message())
            return
        }
        val current = AccessToken.getCurrentAccessToken()
        if (current != null && !current.isExpired) {
            onCallback(callback, MetaCode.ALREADY_LOGIN, LoginResult(current))
            return
        }
        ITransparentActivity.start(ActivityUtils.getTopActivity(), LoginDelegate(callback))
    }

    private class LoginDelegate(
        private val callback: ICallback<LoginResult?>
    ) : ITransparentActivity.TransActivityDelegate(), FacebookCallback<LoginResult> {

        private val callbackManager = CallbackManager.Factory.create()

        override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
            activity.window.addFlags(FLAG_NOT_TOUCHABLE or FLAG_WATCH_OUTSIDE_TOUCH)
            LoginManager.getInstance().registerCallback(callbackManager, this)
            LoginManager.getInstance().logIn(activity, PERMISSIONS)
        }

        /**
         * A result the CallbackManager does not claim (another request code) closes the flow as
         * cancelled, so the caller is always answered.
         */
        override fun onActivityResult(
            activity: ITransparentActivity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            activity.finish()
            if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
                onCallback(callback, MetaCode.CANCEL)
            }
        }

        override fun onSuccess(result: LoginResult) {
            onCallback(callback, MetaCode.SUCCESS, result)
        }

        override fun onCancel() {
            onCallback(callback, MetaCode.CANCEL)
        }

        override fun onError(error: FacebookException) {
            ILogger.getLogger("facebook").warn("facebook login failed", error)
            callback.onCallback(MetaCode.ERROR.code(), error.localizedMessage ?: MetaCode.ERROR.message())
        }
    }
}
