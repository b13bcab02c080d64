/*
 * A Function2 with a composable shape that calls a full-screen loading method for one of two
 * owners, as kind selects; isLoading and index are fixed at construction and passed along with the
 * Composer and Integer arguments.
 */
package com.ic.app;

import com.ic.c8557.com_97a.utils.LoadingManager;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TargetIndexFunction implements Function2 {
    /**
     * For kind 0, target is cast to MainActivity; for any other kind, it is cast to
     * LoadingManager.
     */
    public final Object target;
    public final int index;
    public final int kind;
    public final boolean isLoading;

    public TargetIndexFunction(Object target, boolean isLoading, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.isLoading = isLoading;
        this.index = index;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.kind) {
            case 0: MainActivity.renderFullScreenLoading((MainActivity) this.target, this.isLoading, this.index, (Composer) composer, (Integer) changed);
                return Unit.INSTANCE;
            // A target that is not a LoadingManager throws ClassCastException here.
            default: LoadingManager.fullScreenLoadingAction((LoadingManager) this.target, this.isLoading, this.index, (Composer) composer, (Integer) changed);
                return Unit.INSTANCE;
        }
    }
}
