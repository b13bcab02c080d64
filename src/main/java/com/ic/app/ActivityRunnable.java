/*
 * A Runnable over a MainActivity whose run calls one of five static MainActivity methods chosen by
 * kind, passing only the activity.
 */
package com.ic.app;

public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: MainActivity.markWebContentLoaded(this.activity);
                return;
            case 1: MainActivity.requestNotificationPermissionOnUi(this.activity);
                return;
            case 2: MainActivity.resetWebContentLoaded(this.activity);
                return;
            case 3: MainActivity.flushPushRouteOnUi(this.activity);
                return;
            // Reached by any kind outside 0 to 3, for example 4, 7 or -1.
            default: MainActivity.showUnreachableFallback(this.activity);
                return;
        }
    }
}
