/*
 * Stand-in for Sentry Android's io.sentry.android.core.AndroidLogger (sentry-android-core is not
 * served by the Maven registry): the SDK's diagnostic log, written to logcat under tag "Sentry".
 */
package io.sentry.android.core;

import android.util.Log;
import io.sentry.ILogger;
import io.sentry.SentryLevel;

/**
 * Writes each Sentry diagnostic to logcat, formatting only when arguments are given; a null or
 * unmapped level logs at Log.DEBUG.
 */
public final class AndroidLogger implements ILogger {
    private static final String TAG = "Sentry";

    @Override
    public void log(SentryLevel level, String message, Object... args) {
        Log.println(priority(level), TAG, args == null || args.length == 0 ? message : String.format(message, args));
    }

    @Override
    public void log(SentryLevel level, String message, Throwable throwable) {
        Log.println(priority(level), TAG, message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void log(SentryLevel level, Throwable throwable, String message, Object... args) {
        log(level, args == null || args.length == 0 ? message : String.format(message, args), throwable);
    }

    @Override
    public boolean isEnabled(SentryLevel level) {
        return true;
    }

    private static int priority(SentryLevel level) {
        if (level == null) return Log.DEBUG;
        switch (level) {
            case INFO: return Log.INFO;
            case WARNING: return Log.WARN;
            case ERROR: return Log.ERROR;
            case FATAL: return Log.ASSERT;
            default: return Log.DEBUG;
        }
    }
}
