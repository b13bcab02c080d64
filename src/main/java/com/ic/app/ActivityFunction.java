/*
 * A Kotlin Function1 over a MainActivity whose invoke casts its single argument according to kind
 * and passes it to a static MainActivity method; kinds 0 and 2 return the callee's result, and the
 * others return Unit.
 */
package com.ic.app;

import android.content.Context;

import androidx.compose.runtime.DisposableEffectScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityFunction implements Function1 {
    public final MainActivity activity;
    public final int kind;

    public ActivityFunction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            // Kind 0 treats the value as a Context, and kind 2 treats it as a DisposableEffectScope.
            case 0: return MainActivity.createContentView((Context) value, this.activity);
            // Kind 1 and every kind other than 0 or 2 unbox a Boolean, so null throws
            // NullPointerException and any other type throws ClassCastException.
            case 1: MainActivity.onDownloadWithProgressResult(this.activity, ((Boolean) value).booleanValue());
                return Unit.INSTANCE;
            case 2: return MainActivity.createWebViewEffect(this.activity, (DisposableEffectScope) value);
            default: MainActivity.onDownloadStarted(this.activity, ((Boolean) value).booleanValue());
                return Unit.INSTANCE;
        }
    }
}
