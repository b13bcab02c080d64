/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.QbSdk: the kernel probe. No X5 kernel is
 * installed here (web views run on the system kernel), so there is no version and none loads.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public final class QbSdk {
    private QbSdk() {
    }

    /** Version of the installed X5 kernel; 0 when there is none. */
    public static int getTbsVersion(Context context) {
        return 0;
    }

    public static boolean canLoadX5(Context context) {
        return false;
    }

    public static boolean isTbsCoreInited() {
        return false;
    }
}
