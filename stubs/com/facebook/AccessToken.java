/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the logged-in user, valid for 60
 * days. The current token is kept in memory for the process.
 */
package com.facebook;

import java.util.concurrent.TimeUnit;

public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final long expiresAt;

    public AccessToken(String token) {
        this.token = token;
        this.expiresAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
