/*
 * A Function1 bound to one Compose MutableState; invoke passes that holder and its argument to a
 * static MainActivity method picked by kind.
 */
package com.ic.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityHolderFunction implements Function1 {
    public final MutableState holder;
    public final int kind;

    public ActivityHolderFunction(MutableState holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 0 expects an IntSize value and any other kind a Density. A mismatch throws
        // ClassCastException.
        switch (this.kind) {
            case 0: MainActivity.onIconSizeChanged(this.holder, (IntSize) value);
                return Unit.INSTANCE;
            // Only this branch hands back the callee's value; kind 0 returns Unit.
            default: return MainActivity.computeIconOffset(this.holder, (Density) value);
        }
    }
}
