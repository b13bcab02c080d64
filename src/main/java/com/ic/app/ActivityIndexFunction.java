/*
 * A Function2 with the shape of a composable lambda that takes a Composer and an Integer; invoke
 * adds the stored MainActivity and index and calls one of two static render methods chosen by
 * kind, returning Unit either way.
 */
package com.ic.app;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActivityIndexFunction implements Function2 {
    public final MainActivity activity;
    public final int index;
    public final int kind;

    public ActivityIndexFunction(MainActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    /**
     * composer must be a Composer and changed an Integer, or the casts throw. index is fixed at
     * construction.
     */
    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.kind) {
            case 0: MainActivity.renderSuspendFloatingIcon(this.activity, this.index, (Composer) composer, (Integer) changed);
                return Unit.INSTANCE;
            // Every kind except 0, negative ones included, reaches renderWebViewScreen.
            default: MainActivity.renderWebViewScreen(this.activity, this.index, (Composer) composer, (Integer) changed);
                return Unit.INSTANCE;
        }
    }
}
