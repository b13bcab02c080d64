package com.ic.app;

import kotlin.jvm.functions.Function0;

/**
 * Kind 0 handles the bottom dialog being dismissed and kind 1 the home click. Any other value runs
 * the wallet handler.
 */
public final class WebActivitySupplier implements Function0 {
    public final X5GameWebViewActivity activity;
    public final int kind;

    public WebActivitySupplier(X5GameWebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return X5GameWebViewActivity.onBottomDialogDismissed(this.activity);
            case 1: return X5GameWebViewActivity.onHomeClick(this.activity);
            default: return X5GameWebViewActivity.onWalletClick(this.activity);
        }
    }
}
