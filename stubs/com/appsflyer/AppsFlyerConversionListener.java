/*
 * Stand-in for AppsFlyer's AppsFlyerConversionListener: the install attribution listener that
 * AppsFlyerLib.init takes. Nothing in the SDK passes one, so the stand-in declares no callbacks.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
