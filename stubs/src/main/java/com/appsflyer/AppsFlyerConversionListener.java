/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerConversionListener (the AppsFlyer SDK is not
 * served by the Maven registry): the type of init's listener. There is no attribution service
 * here, so it is never told anything.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
