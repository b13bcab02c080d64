/*
 * Stand-in for OpenInstall's io.openinstall.api.OpenInstall (the OpenInstall SDK is not served by
 * the Maven registry). No OpenInstall service is reachable here: the install parameters are the
 * ones kept on the device, in the app's SharedPreferences file "openinstall" (keys channelCode
 * and data), which a test or the start command writes. Wake-up parameters come from the link
 * that opened the app (its channelCode query parameter). Answers come on the main thread, later.
 */
package io.openinstall.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class OpenInstall {
    private static final OpenInstall INSTANCE = new OpenInstall();
    private static volatile Context appContext;

    private OpenInstall() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static OpenInstall getInstance() {
        return INSTANCE;
    }

    /** With nothing stored, the parameters have a null channel code. */
    public void getInstallParam(ResultCallBack<OpData> callBack) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Context context = appContext;
            if (context == null) {
                callBack.onError(new OpError(OpError.NOT_INIT, "OpenInstall.initialize was not called"));
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("openinstall", Context.MODE_PRIVATE);
            callBack.onResult(new OpData(prefs.getString("channelCode", null), prefs.getString("data", null)));
        });
    }

    /** Reads the parameters of the link in the intent; an intent without a link gives nothing. */
    public boolean getWakeUp(Intent intent, ResultCallBack<OpData> callBack) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null) return false;
        new Handler(Looper.getMainLooper()).post(() ->
            callBack.onResult(new OpData(link.isHierarchical() ? link.getQueryParameter("channelCode") : null, link.toString())));
        return true;
    }
}
