package com.ic.app;

import androidx.compose.ui.platform.ComposeView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kinds 0 to 2 belong to the home notice dialog, and kinds 3 and up belong to the wallet notice.
 * Any kind above 4 leaves the wallet notice, and every handler gets the same view.
 */
public final class NoticeDialogSupplier implements Function0<Unit> {
    public final X5GameWebViewActivity activity;
    public final ComposeView view;
    public final int kind;

    public NoticeDialogSupplier(X5GameWebViewActivity activity, ComposeView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0: this.activity.closeDialog(this.view); break;
            case 1: this.activity.closeDialog(this.view); break;
            case 2: this.activity.leaveFromNotice(this.view); break;
            case 3: this.activity.closeDialog(this.view); break;
            case 4: this.activity.rechargeFromNotice(this.view); break;
            default: this.activity.leaveFromNotice(this.view); break;
        }
        return Unit.INSTANCE;
    }
}
