/*
 * A Function0 holding a Context, a MainActivity and one MutableState; invoke passes all three, in
 * that order, to onUpdateButtonInstall when kind is 0 or to onUpdateButtonClick for any other
 * kind, then returns Unit.
 */
package com.ic.app;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ContextActivitySupplier implements Function0 {
    public final Context context;
    public final MainActivity activity;
    public final MutableState holder;
    public final int kind;

    public ContextActivitySupplier(Context context, MainActivity activity, MutableState holder, int kind) {
        this.kind = kind;
        this.context = context;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: MainActivity.onUpdateButtonInstall(this.context, this.activity, this.holder);
                return Unit.INSTANCE;
            // Kind 1, negative kinds and larger ones all take this branch.
            default: MainActivity.onUpdateButtonClick(this.context, this.activity, this.holder);
                return Unit.INSTANCE;
        }
    }
}
