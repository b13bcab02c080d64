/*
 * A Function0 over a MainActivity; invoke calls one of seven static MainActivity methods selected
 * by kind, passing only the activity, and always returns Unit.
 */
package com.ic.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivitySupplier implements Function0 {
    public final MainActivity activity;
    public final int kind;

    public ActivitySupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: MainActivity.dismissNoticeDialog(this.activity);
                return Unit.INSTANCE;
            case 1: MainActivity.confirmNoticeDialog(this.activity);
                return Unit.INSTANCE;
            case 2: MainActivity.onExitDialogDismiss(this.activity);
                return Unit.INSTANCE;
            case 3: MainActivity.dismissDnsUpdateDialog(this.activity);
                return Unit.INSTANCE;
            case 4: MainActivity.dismissReInitDialog(this.activity);
                return Unit.INSTANCE;
            case 5: MainActivity.onPageLoadNotComplete(this.activity);
                return Unit.INSTANCE;
            // Covers any kind outside 0 to 5, so 6, 10 and -1 all call onThemeChanged.
            default: MainActivity.onThemeChanged(this.activity);
                return Unit.INSTANCE;
        }
    }
}
