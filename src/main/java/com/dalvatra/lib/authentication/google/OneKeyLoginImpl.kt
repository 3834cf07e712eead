/*
 * Shows a One Tap credential dialog from a BeginSignInResult and reports which kind of credential
 * came back. start opens ITransparentActivity over the top activity with this delegate. onCreated
 * fires the result's pending intent through its IntentSender with request code 8. onActivityResult
 * reads a SignInCredential and sorts it by whether it holds an ID token, a password, or neither.
 * Both sign-in paths in GoogleOneKeyClient use this class.
 */
package com.dalvatra.lib.authentication.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity

class OneKeyLoginImpl(
    private val signInClient: SignInClient,
    private val beginSignInResult: BeginSignInResult,
    private val callback: ICallback<SignInCredential>
) : ITransparentActivity.TransActivityDelegate() {
    companion object {
        /**
         * Checked in onActivityResult against the code passed to startIntentSenderForResult.
         */
        const val LOGIN_REQ = 8
    }

    internal fun start() {
        val activity = ActivityUtils.getTopActivity()
        ITransparentActivity.start(activity, this)
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        activity.finish()
        // A wrong request code or a non-OK result reports CANCEL_LOGIN and returns at once.
        if (requestCode != LOGIN_REQ || resultCode != Activity.RESULT_OK) {
            onCallback(callback, GoogleCode.CANCEL_LOGIN)
            return
        }

        try {
            // Throws ApiException when the intent carries an error status or no credential; the
            // catch reports its status code.
            val credential = signInClient.getSignInCredentialFromIntent(data)
            // The ID token is checked first, so a credential holding both a token and a password
            // is reported as LOGIN_BY_ID.
            when {
                credential.googleIdToken != null -> {
                    ILogger.getLogger("google-identity").info("login by token")
                    onCallback(callback, GoogleCode.LOGIN_BY_ID, credential)
                }
                credential.password != null -> {
                    ILogger.getLogger("google-identity").info("login by password")
                    onCallback(callback, GoogleCode.LOGIN_BY_PASSWORD, credential)
                }
                else -> {
                    ILogger.getLogger("google-identity")
                        .warn("no available credential")
                    // Reached when the dialog returned OK but the credential has neither a token
                    // nor a password.
                    onCallback(callback, GoogleCode.CREDENTIAL_ERROR)
                }
            }
        } catch (e: ApiException) {
            ILogger.getLogger("google-identity")
                .warn("parse credential failed", e)

            val errorCode = e.statusCode
            val errorMsg = e.localizedMessage ?: "unknow error"
            callback.onCallback(errorCode, errorMsg)
        }
    }

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        val window = activity.window
        window.addFlags(FLAG_NOT_TOUCHABLE or FLAG_WATCH_OUTSIDE_TOUCH)
        // The trailing arguments are a null fill-in intent, a flags mask and flag values of 0, and
        // no extra flags.
        activity.startIntentSenderForResult(
            beginSignInResult.pendingIntent.intentSender,
            LOGIN_REQ,
            null,
            0,
            0,
            0
        )
    }
}
