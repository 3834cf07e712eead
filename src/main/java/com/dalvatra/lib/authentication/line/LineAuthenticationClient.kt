/*
 * Logs in with LINE. signIn opens ITransparentActivity over the current top activity, which
 * starts LINE's login intent for the channel and reads the LineLoginResult from the activity
 * result: SUCCESS with the result, CANCEL when the user backed out, ERROR for any other response
 * code.
 */
package com.dalvatra.lib.authentication.line

import android.app.Activity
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
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult

object LineAuthenticationClient {

    /**
     * Request code of the login intent; differs from the Google flows' 8 and 9.
     */
    private const val LOGIN_REQ = 10

    /**
     * context is not used to start the screen: the transparent activity starts it, so the result
     * comes back there.
     */
    @Suppress("UNUSED_PARAMETER")
    fun signIn(context: Context, channelId: String, callback: ICallback<LineLoginResult?>) {
        ITransparentActivity.start(ActivityUtils.getTopActivity(), LoginDelegate(channelId, callback))
    }

    private class LoginDelegate(
        private val channelId: String,
        private val callback: ICallback<LineLoginResult?>
    ) : ITransparentActivity.TransActivityDelegate() {

        override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
            activity.window.addFlags(FLAG_NOT_TOUCHABLE or FLAG_WATCH_OUTSIDE_TOUCH)
            val params = LineAuthenticationParams.Builder()
                .scopes(listOf(Scope.PROFILE))
                .build()
            activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, channelId, params), LOGIN_REQ)
        }

        override fun onActivityResult(
            activity: ITransparentActivity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            activity.finish()
            if (requestCode != LOGIN_REQ || resultCode != Activity.RESULT_OK) {
                onCallback(callback, LineCode.CANCEL)
                return
            }
            val result = LineLoginApi.getLoginResultFromIntent(data)
            when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> onCallback(callback, LineCode.SUCCESS, result)
                LineApiResponseCode.CANCEL -> onCallback(callback, LineCode.CANCEL)
                else -> {
                    ILogger.getLogger("line").warn("line login failed: ${result.responseCode}")
                    callback.onCallback(LineCode.ERROR.code(), "${LineCode.ERROR.message()}: ${result.responseCode}")
                }
            }
        }
    }
}
