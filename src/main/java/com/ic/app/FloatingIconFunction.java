package com.ic.app;

import g0.b1_2;

import kotlin.jvm.functions.Function2;

import l1.p;

public final class FloatingIconFunction implements Function2 {
    public final b1_2 first;
    public final int kind;
    public final b1_2 second;

    public FloatingIconFunction(int kind, b1_2 first, b1_2 second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object change, Object amount) {
        // Unlike the sibling classes, kind is not switched on here. It goes to applyIconOffset
        // with both holders, and amount is unboxed from a Float.
        return MainActivity$SuspendFloatingIcon$2$iconModifier$2$1.applyIconOffset(this.kind, this.first, this.second, (p) change, ((Float) amount).floatValue());
    }
}
