/*
 * Stand-in for the LINE SDK's LineAccessToken: the access token of a LINE login.
 */
package com.linecorp.linesdk;

public final class LineAccessToken {

    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
