/*
 * Stand-in for the LINE SDK's LineLoginApi. The login screen is an intent with ACTION_LOGIN that
 * no activity handles, carrying the String extra "channelId" and the String array extra "scopes".
 * The host answers it with an activity result whose data is read here: the String extra "account"
 * is a successful login with the access token "line-token:<account>"; no data is a cancel; data
 * without "account" is an INTERNAL_ERROR.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.List;

public final class LineLoginApi {

    /** The action of the login screen intent. */
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        List<Scope> scopes = params.getScopes();
        String[] codes = new String[scopes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = scopes.get(i).getCode();
        }
        return new Intent(ACTION_LOGIN).putExtra("channelId", channelId).putExtra("scopes", codes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        String account = data.getStringExtra("account");
        if (account == null || account.isEmpty()) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        LineAccessToken accessToken = new LineAccessToken("line-token:" + account);
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(accessToken));
    }
}
