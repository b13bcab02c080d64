package com.ic.app;

import g0.b1_2;

import kotlin.jvm.functions.Function0;

public final class ActivityPairSupplier implements Function0 {
    public final b1_2 first;
    public final MainActivity activity;
    public final int kind;
    public final b1_2 second;

    /**
     * Both holders go in the same order to either callback. Kind 0 dismisses the update dialog,
     * and any other kind confirms exit.
     */
    public ActivityPairSupplier(MainActivity activity, b1_2 first, b1_2 second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return MainActivity.onUpdateDialogDismiss(this.activity, this.first, this.second);
            default: return MainActivity.onExitDialogConfirm(this.activity, this.first, this.second);
        }
    }
}
