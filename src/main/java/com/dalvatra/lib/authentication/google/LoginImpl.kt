/*
 * Runs the GoogleSignInClient account flow from a transparent activity. start opens
 * ITransparentActivity over the current top activity with this delegate. onCreated then launches
 * the client's sign-in intent with request code 9. onActivityResult closes the activity and
 * reports either the GoogleSignInAccount under LOGIN_BY_ID or an error or cancel code through the
 * callback.
 */
package com.dalvatra.lib.authentication.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity

class LoginImpl(
    private val signInClient: GoogleSignInClient,
    private val callback: ICallback<GoogleSignInAccount>
) : ITransparentActivity.TransActivityDelegate() {
    companion object {
        /**
         * Must match the code passed to startActivityForResult in onCreated; it differs from
         * OneKeyLoginImpl's 8.
         */
        const val LOGIN_REQ = 9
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
        // Finishing first means the transparent host closes on every path, including cancellation
        // and parse errors.
        activity.finish()
        // Any other request code or result, such as RESULT_CANCELED when the user backs out, is
        // reported as CANCEL_LOGIN.
        if (requestCode == LOGIN_REQ && resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task
                    .getResult(ApiException::class.java)
                onCallback(callback, GoogleCode.LOGIN_BY_ID, account)
            } catch (e: ApiException) {
                ILogger.getLogger("google-identity")
                    .warn("parse sign in account failed", e)

                val errorCode = e.statusCode
                val errorMsg = e.localizedMessage ?: "unknow error"
                callback.onCallback(errorCode, errorMsg)
            }
        } else {
            onCallback(callback, GoogleCode.CANCEL_LOGIN)
        }
    }

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        val window = activity.window
        // FLAG_NOT_TOUCHABLE stops the host window from receiving touches, so input reaches the
        // sign-in UI or the windows beneath.
        window.addFlags(FLAG_NOT_TOUCHABLE or FLAG_WATCH_OUTSIDE_TOUCH)
        // Launched from onCreated, so the sign-in screen opens as soon as the host activity
        // exists.
        activity.startActivityForResult(signInClient.signInIntent, LOGIN_REQ)
    }
}
