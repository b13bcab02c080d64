package com.ic.app;

import g0.l_2;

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
     * first must be an l_2 and second an Integer, or the casts throw. index is fixed at
     * construction.
     */
    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: return MainActivity.renderSuspendFloatingIcon(this.activity, this.index, (l_2) first, (Integer) second);
            default: return MainActivity.renderWebViewScreen(this.activity, this.index, (l_2) first, (Integer) second);
        }
    }
}
