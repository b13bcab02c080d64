package com.ic.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.input.pointer.PointerInputChange;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FloatingIconFunction implements Function2 {
    public final MutableState containerHeight;
    public final int iconHeightPx;
    public final MutableState offsetY;

    public FloatingIconFunction(int iconHeightPx, MutableState containerHeight, MutableState offsetY) {
        this.iconHeightPx = iconHeightPx;
        this.containerHeight = containerHeight;
        this.offsetY = offsetY;
    }

    @Override
    public final Object invoke(Object change, Object amount) {
        // Unlike the sibling classes, nothing is switched on. iconHeightPx goes to applyIconOffset
        // with both holders, and amount is unboxed from a Float.
        FloatingIconDragKt.applyIconOffset(this.iconHeightPx, this.containerHeight, this.offsetY, (PointerInputChange) change, ((Float) amount).floatValue());
        return Unit.INSTANCE;
    }
}
