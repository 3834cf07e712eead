/*
 * Stand-in for Play services' Identity: the entry point of One Tap sign-in.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {

    private Identity() {
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
