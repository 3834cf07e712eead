/*
 * Stand-in for the LINE SDK's LineCredential: what a LINE login grants.
 */
package com.linecorp.linesdk;

public final class LineCredential {

    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
