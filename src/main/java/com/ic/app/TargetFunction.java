/*
 * A Function2 that passes two arguments on to a static MainActivity method or to an instance
 * method of an X5GameWebViewActivity, as kind selects.
 */
package com.ic.app;

import com.tencent.smtt.sdk.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * target's type depends on kind: MainActivity for 0, X5GameWebViewActivity for any other kind.
 */
public final class TargetFunction implements Function2 {
    public final Object target;
    public final int kind;

    public TargetFunction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: MainActivity.onHostChangeRequested((MainActivity) this.target, (String) first, (String) second);
                return Unit.INSTANCE;
            // Unlike kind 0, this calls an instance method on the cast target; first must be a
            // WebView, and second must be a String or null.
            default: ((X5GameWebViewActivity) this.target).onPageFinished((WebView) first, (String) second); return Unit.INSTANCE;
        }
    }
}
