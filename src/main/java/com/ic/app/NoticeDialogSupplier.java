package com.ic.app;

import kotlin.jvm.functions.Function0;

import s1.f1_2;

/**
 * Kinds 0 to 2 belong to the home notice dialog, and kinds 3 and up belong to the wallet notice.
 * Any kind above 4 leaves the wallet notice, and every handler gets the same info.
 */
public final class NoticeDialogSupplier implements Function0 {
    public final X5GameWebViewActivity activity;
    public final f1_2 info;
    public final int kind;

    public NoticeDialogSupplier(X5GameWebViewActivity activity, f1_2 info, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return X5GameWebViewActivity$showHomeNoticeDialog$1$1$1.dismissHomeNotice(this.activity, this.info);
            case 1: return X5GameWebViewActivity$showHomeNoticeDialog$1$1$1.dismissHomeNoticeAgain(this.activity, this.info);
            case 2: return X5GameWebViewActivity$showHomeNoticeDialog$1$1$1.leaveFromHomeNotice(this.activity, this.info);
            case 3: return X5GameWebViewActivity$showWalletNoticeDialog$1$1$1.dismissWalletNotice(this.activity, this.info);
            case 4: return X5GameWebViewActivity$showWalletNoticeDialog$1$1$1.rechargeFromWalletNotice(this.activity, this.info);
            default: return X5GameWebViewActivity$showWalletNoticeDialog$1$1$1.leaveFromWalletNotice(this.activity, this.info);
        }
    }
}
