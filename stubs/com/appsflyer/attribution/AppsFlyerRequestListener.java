/*
 * Stand-in for AppsFlyer's AppsFlyerRequestListener: whether AppsFlyer accepted a request.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
