/*
 * Stand-in for Play services' GoogleSignIn. The account chooser is an intent no activity handles
 * (ACTION_SIGN_IN); the host answers it with an activity result whose String extra "account"
 * names the chosen account, and the account's id token is "google-id-token:<account>".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** The action of the account chooser intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Play's status code for a sign-in the user backed out of. */
    static final int SIGN_IN_CANCELLED = 12501;
    /** Play's status code for a sign-in that did not complete. */
    static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * No data fails with SIGN_IN_CANCELLED, data without "account" with SIGN_IN_FAILED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        String account = data.getStringExtra("account");
        if (account == null || account.isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED, "no account chosen"));
        }
        return Tasks.forResult(new GoogleSignInAccount(account, "google-id-token:" + account));
    }
}
