/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.TbsShareManager: whether the app borrows the
 * X5 kernel of another app. No X5 kernel is used here, so it borrows none.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public final class TbsShareManager {
    private TbsShareManager() {
    }

    public static boolean isThirdPartyApp(Context context) {
        return false;
    }
}
