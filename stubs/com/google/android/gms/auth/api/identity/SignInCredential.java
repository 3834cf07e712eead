/*
 * Stand-in for Play services' SignInCredential: the account id and either its Google id token or
 * a saved password.
 */
package com.google.android.gms.auth.api.identity;

public class SignInCredential {

    private final String id;
    private final String googleIdToken;
    private final String password;

    SignInCredential(String id, String googleIdToken, String password) {
        this.id = id;
        this.googleIdToken = googleIdToken;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }

    public String getPassword() {
        return password;
    }
}
