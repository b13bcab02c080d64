/*
 * A Runnable that passes a MainActivity and a stored string to setSuspendIconUrlOnUi for kind 0,
 * or to setSuspendJumpUrlOnUi for every other kind.
 */
package com.ic.app;

public final class ActivityStringRunnable implements Runnable {
    public final String text;
    public final MainActivity activity;
    public final int kind;

    public ActivityStringRunnable(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        // text is passed on as given; nothing here checks it for null or emptiness.
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: MainActivity.setSuspendIconUrlOnUi(this.activity, this.text);
                return;
            default: MainActivity.setSuspendJumpUrlOnUi(this.activity, this.text);
                return;
        }
    }
}
