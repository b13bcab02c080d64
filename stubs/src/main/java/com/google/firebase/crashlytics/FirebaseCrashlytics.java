/*
 * Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics (not
 * served by the Maven registry). There is no Crashlytics backend here: each recorded exception
 * is kept in memory, with the custom keys set at that moment, and written to logcat.
 */
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_REPORTS = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    // Newest last; the oldest goes when MAX_REPORTS are kept, as Crashlytics caps unsent reports.
    private final ArrayDeque<String> reports = new ArrayDeque<>();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Whether reports would be sent; kept ones are recorded either way, as Crashlytics does. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) return;
        String report = throwable + " keys=" + customKeys;
        if (reports.size() == MAX_REPORTS) reports.removeFirst();
        reports.addLast(report);
        Log.w(TAG, "non-fatal recorded (collection " + (collectionEnabled ? "on" : "off") + "): " + report, throwable);
    }
}
