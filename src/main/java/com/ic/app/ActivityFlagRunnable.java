/*
 * A Runnable that carries a MainActivity and a boolean and, when run, passes both to one of four
 * static MainActivity methods chosen by kind; since run returns nothing, the callee's result is
 * not passed back.
 */
package com.ic.app;

public final class ActivityFlagRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final boolean flag;

    public ActivityFlagRunnable(MainActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    /**
     * Fixes kind at 3, which no case matches, so run reaches the default and calls
     * onPageLoadFinished.
     */
    public ActivityFlagRunnable(MainActivity activity, boolean flag) {
        this.kind = 3;
        this.flag = flag;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: MainActivity.setDownloadStateFromResult(this.activity, this.flag);
                return;
            case 1: MainActivity.onDownloadStateChanged(this.activity, this.flag);
                return;
            case 2: MainActivity.notifyPermissionResult(this.activity, this.flag);
                return;
            default: MainActivity.onPageLoadFinished(this.activity, this.flag);
                return;
        }
    }
}
