package com.ic.app;

import g0.b1_2;

import kotlin.jvm.functions.Function1;

public final class ActivityHolderFunction implements Function1 {
    public final b1_2 holder;
    public final int kind;

    public ActivityHolderFunction(b1_2 holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 0 expects a k2.i_2 value and any other kind a k2.b_2. A mismatch throws
        // ClassCastException.
        switch (this.kind) {
            case 0: return MainActivity.onIconSizeChanged(this.holder, (k2.i_2) value);
            default: return MainActivity.computeIconOffset(this.holder, (k2.b_2) value);
        }
    }
}
