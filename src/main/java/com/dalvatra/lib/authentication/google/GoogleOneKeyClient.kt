/*
 * Wraps the Google Identity One Tap API behind callbacks. sign and signInEnablePassword both build
 * a BeginSignInRequest and call beginSignIn on one cached SignInClient. On success, the returned
 * pending intent is handed to OneKeyLoginImpl, which shows the dialog and delivers a
 * SignInCredential. On failure, a status code and message are reported instead. signOut reuses the
 * cached client and reports NOT_LOGIN when no sign-in was ever started.
 */
package com.dalvatra.lib.authentication.google

import android.content.Context
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

object GoogleOneKeyClient {

    /**
     * Stays null until one of the sign-in methods runs; signOut relies on this to detect that no
     * client exists yet.
     */
    private var signInClient: SignInClient? = null

    /**
     * Creates the client from the first context it receives and returns that same instance on
     * every later call, whatever context is passed.
     */
    private fun getSignInClient(context: Context): SignInClient {
        if (signInClient == null) {
            signInClient = Identity.getSignInClient(context)
        }
        return signInClient!!
    }

    /**
     * Requests only Google ID tokens; setFilterByAuthorizedAccounts(false) offers every Google
     * account on the device, not only accounts that have signed in to this app before.
     */
    fun sign(context: Context, serverClientId: String, callback: ICallback<SignInCredential>) {
        val signInClient = getSignInClient(context)
        val signInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .build()
        signInClient.beginSignIn(signInRequest)
            .addOnSuccessListener {
                launchOneKeyLogin(signInClient, callback, it)
            }
            .addOnFailureListener {
                reportSignInFailure(callback, it)
            }
    }


    /**
     * Offers saved passwords as well as ID tokens. Filtering to authorized accounts limits the
     * choice to accounts used with this app before. Auto-select lets the API sign in without
     * showing a chooser when only one matching credential is available.
     */
    fun signInEnablePassword(
        context: Context,
        serverClientId: String,
        callback: ICallback<SignInCredential>
    ) {
        val signInClient = getSignInClient(context)

        // Build a request to launch the One Tap sign-in dialog.
        val signInRequest = BeginSignInRequest.builder()
            .setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions.builder()
                    .setSupported(true)
                    .build()
            )
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(true)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()

        signInClient.beginSignIn(signInRequest)
            .addOnSuccessListener {
                launchPasswordLogin(signInClient, callback, it)
            }
            .addOnFailureListener {
                reportPasswordSignInFailure(callback, it)
            }
    }


    /**
     * Reports SUCCESS right after calling signOut, without waiting for the task that signOut
     * returns.
     */
    fun signOut(callback: IJsonCallback) {
        // The local copy lets the null check smart-cast the mutable property.
        val signInClient = signInClient
        if (signInClient == null) {
            onCallback(callback, GoogleCode.NOT_LOGIN)
        } else {
            signInClient.signOut()
            onCallback(callback, GoogleCode.SUCCESS)
        }
    }


    /**
     * OneKeyLoginImpl hosts a transparent activity over the current top activity to launch the
     * result's pending intent.
     */
    private fun launchOneKeyLogin(
        signInClient: SignInClient,
        callback: ICallback<SignInCredential>,
        result: BeginSignInResult
    ) {
        OneKeyLoginImpl(signInClient, result, callback).start()
    }

    private fun launchPasswordLogin(
        signInClient: SignInClient,
        callback: ICallback<SignInCredential>,
        result: BeginSignInResult
    ) {
        OneKeyLoginImpl(signInClient, result, callback).start()
    }

    /**
     * An ApiException passes its Play services status code through unchanged; any other exception
     * is reported with NO_CREDENTIALS's code. The message falls back to a fixed string when
     * localizedMessage is null.
     */
    private fun reportSignInFailure(callback: ICallback<SignInCredential>, exception: Exception) {
        val errorMessage = exception.localizedMessage ?: "unknow error"
        val errorCode: Int = if (exception is ApiException) {
            exception.statusCode
        } else {
            GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", exception)
        callback.onCallback(errorCode, errorMessage)
    }

    /**
     * Applies the same mapping and logging as reportSignInFailure, for the password-enabled flow.
     */
    private fun reportPasswordSignInFailure(callback: ICallback<SignInCredential>, exception: Exception) {
        val errorMessage = exception.localizedMessage ?: "unknow error"
        val errorCode: Int = if (exception is ApiException) {
            exception.statusCode
        } else {
            GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", exception)
        callback.onCallback(errorCode, errorMessage)
    }

}
