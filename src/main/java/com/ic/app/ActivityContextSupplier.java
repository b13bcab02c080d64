/*
 * Adapts a Context and a MainActivity to Kotlin's Function0, so one class can serve as several
 * no-argument callbacks; invoke switches on kind and passes both values to a static MainActivity
 * method.
 */
package com.ic.app;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityContextSupplier implements Function0 {
    public final Context context;
    public final MainActivity activity;
    public final int kind;

    public ActivityContextSupplier(MainActivity activity, Context context, int kind) {
        this.kind = kind;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Takes context before activity, the reverse of the three-argument form, and fixes kind at 0,
     * so invoke calls openJumpUrl.
     */
    public ActivityContextSupplier(Context context, MainActivity activity) {
        this.kind = 0;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: MainActivity.openJumpUrl(this.context, this.activity);
                return Unit.INSTANCE;
            case 1: return MainActivity.createRootFrame(this.context, this.activity);
            default: MainActivity.showNetworkErrorToast(this.context, this.activity);
                return Unit.INSTANCE;
        }
    }
}
