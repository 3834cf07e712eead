/*
 * Signs in with a Google account through GoogleSignInClient. The options ask for the user's email
 * and an id token for serverClientId (the game server's OAuth client id), which the SDK's server
 * verifies. LoginImpl shows the account chooser and answers LOGIN_BY_ID with the account, or a
 * failure code.
 */
package com.dalvatra.lib.authentication.google

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.dalvatra.lib.api.ICallback

object GoogleClient {

    fun sign(context: Context, serverClientId: String, callback: ICallback<GoogleSignInAccount?>) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(context, options)
        LoginImpl(client, callback).start()
    }
}
