package com.ic.app;

import android.content.Context;

import g0.b1_2;

import kotlin.jvm.functions.Function0;

/**
 * Update button handlers: kind 0 installs, and any other kind runs the click handler. Context,
 * activity and holder are forwarded unchanged.
 */
public final class ContextActivitySupplier implements Function0 {
    public final Context context;
    public final MainActivity activity;
    public final b1_2 holder;
    public final int kind;

    public ContextActivitySupplier(Context context, MainActivity activity, b1_2 holder, int kind) {
        this.kind = kind;
        this.context = context;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return MainActivity.onUpdateButtonInstall(this.context, this.activity, this.holder);
            default: return MainActivity.onUpdateButtonClick(this.context, this.activity, this.holder);
        }
    }
}
