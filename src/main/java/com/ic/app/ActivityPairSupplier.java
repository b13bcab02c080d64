/*
 * A Function0 holding a MainActivity and two MutableState holders; invoke passes all three, first
 * before second, to onUpdateDialogDismiss for kind 0 or to onExitDialogConfirm for any other kind,
 * and returns Unit.
 */
package com.ic.app;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityPairSupplier implements Function0 {
    public final MutableState first;
    public final MainActivity activity;
    public final int kind;
    public final MutableState second;

    public ActivityPairSupplier(MainActivity activity, MutableState first, MutableState second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: MainActivity.onUpdateDialogDismiss(this.activity, this.first, this.second);
                return Unit.INSTANCE;
            // Every non-zero kind lands here.
            default: MainActivity.onExitDialogConfirm(this.activity, this.first, this.second);
                return Unit.INSTANCE;
        }
    }
}
