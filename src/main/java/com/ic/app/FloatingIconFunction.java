package com.ic.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.input.pointer.PointerInputChange;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FloatingIconFunction implements Function2 {
    public final MutableState first;
    public final int kind;
    public final MutableState second;

    public FloatingIconFunction(int kind, MutableState first, MutableState second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object change, Object amount) {
        // Unlike the sibling classes, kind is not switched on here. It goes to applyIconOffset
        // with both holders, and amount is unboxed from a Float.
        FloatingIconDragKt.applyIconOffset(this.kind, this.first, this.second, (PointerInputChange) change, ((Float) amount).floatValue());
        return Unit.INSTANCE;
    }
}
