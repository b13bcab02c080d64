/*
 * Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib (the AppsFlyer SDK is not served by the
 * Maven registry). It sends nothing anywhere. It keeps the SDK's state: stopped until start()
 * runs after init() with a dev key (a blank key leaves it stopped) and while stop(true) holds;
 * the AppsFlyer UID is made once and kept in the app's SharedPreferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.security.SecureRandom;

public final class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final String KEY_UID = "AF_INSTALLATION";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private boolean started;
    private boolean stoppedByApp;
    private boolean debugLog;
    private String customerUserId;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey == null ? "" : devKey.trim();
        debug("init");
        return this;
    }

    public synchronized void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            Log.w(TAG, "start: no dev key, the SDK stays stopped");
            return;
        }
        started = true;
        debug("start uid=" + getAppsFlyerUID(context));
    }

    /** stop(true) stops the SDK until stop(false). */
    public synchronized void stop(boolean shouldStop, Context context) {
        stoppedByApp = shouldStop;
        debug("stop " + shouldStop);
    }

    public synchronized boolean isStopped() {
        return stoppedByApp || !started;
    }

    /** The install's UID, "<first-use millis>-<random>", made once per install. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString(KEY_UID, null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
                prefs.edit().putString(KEY_UID, uid).apply();
            }
            return uid;
        }
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
        debug("customer user id=" + customerUserId);
    }

    private void debug(String message) {
        if (debugLog) Log.d(TAG, message);
    }
}
