package com.ic.app;

import kotlin.jvm.functions.Function0;

/**
 * Dialog and page callbacks that need only the activity. Kinds 0 to 5 are fixed, and any other
 * value runs onThemeChanged.
 */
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
            case 0: return MainActivity.dismissNoticeDialog(this.activity);
            case 1: return MainActivity.confirmNoticeDialog(this.activity);
            case 2: return MainActivity.onExitDialogDismiss(this.activity);
            case 3: return MainActivity.dismissDnsUpdateDialog(this.activity);
            case 4: return MainActivity.dismissReInitDialog(this.activity);
            case 5: return MainActivity.onPageLoadNotComplete(this.activity);
            default: return MainActivity.onThemeChanged(this.activity);
        }
    }
}
