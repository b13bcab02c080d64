/*
 * Stand-in for EngageLab's com.engagelab.privates.core.api.MTCorePrivatesApi (the EngageLab SDK
 * is not served by the Maven registry). There is no EngageLab connection here. The settings are
 * kept in the app's SharedPreferences file "engagelab", which MTPushPrivatesApi.init reads; the
 * registration id is the one init made, and blank until init ran in this process.
 */
package com.engagelab.privates.core.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

public final class MTCorePrivatesApi {
    // The keys of the "engagelab" preferences, shared with MTPushPrivatesApi.
    public static final String PREFS = "engagelab";
    public static final String KEY_APP_KEY = "app_key";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String KEY_INIT_PID = "init_pid";

    private MTCorePrivatesApi() {
    }

    public static void configDebugMode(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_DEBUG, enable).apply();
    }

    /** UDP is one way the SDK reaches its servers; with no connection here there is nothing to switch. */
    public static void setEnableUdp(Context context, boolean enable) {
    }

    public static void configAppKey(Context context, String appKey) {
        prefs(context).edit().putString(KEY_APP_KEY, appKey).apply();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getInt(KEY_INIT_PID, 0) != Process.myPid()) return "";
        return prefs.getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
