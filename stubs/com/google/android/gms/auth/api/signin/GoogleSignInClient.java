/*
 * Stand-in for Play services' GoogleSignInClient: hands out the intent of the account chooser.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The account chooser: an intent with GoogleSignIn.ACTION_SIGN_IN and the requested server
     * client id as the String extra "serverClientId"; no activity handles it. The host answers
     * it as GoogleSignIn.getSignedInAccountFromIntent describes.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }
}
