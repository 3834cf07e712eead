/*
 * Stand-in for the Facebook SDK's LoginManager. logIn starts the login screen for a result, an
 * intent with ACTION_LOGIN that no activity handles, carrying the String extra "appId" and the
 * String array extra "permissions", with request code 64206. The host answers it with an
 * activity result, which the starting activity hands to the registered CallbackManager:
 * RESULT_OK with the String extra "account" logs that account in with the access token
 * "facebook-token:<account>", which becomes the current token; RESULT_OK with data but no
 * "account" is an error; anything else is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    /** The action of the login screen intent. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("appId", FacebookSdk.getApplicationId())
                .putExtra("permissions", permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * Forgets the current access token, so the next login shows the screen again.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return true;
        }
        String account = data.getStringExtra("account");
        if (account == null || account.isEmpty()) {
            callback.onError(new FacebookException("login result holds no account"));
            return true;
        }
        AccessToken accessToken = new AccessToken("facebook-token:" + account);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
