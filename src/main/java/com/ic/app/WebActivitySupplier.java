/*
 * A Function0 that calls one of three instance methods on an X5GameWebViewActivity, chosen by
 * kind, and returns Unit after the switch; any kind other than 0 and 1 calls
 * showWalletNoticeDialog.
 */
package com.ic.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WebActivitySupplier implements Function0<Unit> {
    public final X5GameWebViewActivity activity;
    public final int kind;

    public WebActivitySupplier(X5GameWebViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0: this.activity.onBottomDialogDismissed(); break;
            case 1: this.activity.showHomeNoticeDialog(); break;
            default: this.activity.showWalletNoticeDialog(); break;
        }
        return Unit.INSTANCE;
    }
}
