/*
 * Stand-in for the Facebook SDK's FacebookSdk: holds the app id and client token a login needs.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;
    private static volatile String clientToken;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setClientToken(String clientToken) {
        FacebookSdk.clientToken = clientToken;
    }

    /**
     * Throws FacebookException, as the SDK does, when the app id or the client token is missing.
     */
    public static void sdkInitialize(Context context) {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set before initializing the sdk");
        }
        if (clientToken == null || clientToken.isEmpty()) {
            throw new FacebookException("A valid Facebook client token must be set before initializing the sdk");
        }
    }
}
