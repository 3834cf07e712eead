/*
 * Stand-in for AppsFlyer's AppsFlyerLib. It sends nothing: each logged event is printed to
 * System.out as "AppsFlyer logEvent <name> <values>" and answered onSuccess, or onError (41, no
 * dev key) while init has not been given a non-empty dev key.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

public class AppsFlyerLib {

    /** AppsFlyer's request error code for a missing dev key. */
    private static final int NO_DEV_KEY = 41;

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String devKey;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    /**
     * Nothing to start: events are answered as they are logged.
     */
    public void start(Context context) {
    }

    /**
     * Events are always printed.
     */
    public void setDebugLog(boolean debugLog) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
                         AppsFlyerRequestListener listener) {
        System.out.println("AppsFlyer logEvent " + eventName + " " + eventValues);
        if (listener == null) return;
        if (hasDevKey()) {
            listener.onSuccess();
        } else {
            listener.onError(NO_DEV_KEY, "No dev key");
        }
    }

    private boolean hasDevKey() {
        return devKey != null && !devKey.isEmpty();
    }
}
