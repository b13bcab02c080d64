/*
 * Stand-in for EngageLab's com.engagelab.privates.push.api.MTPushPrivatesApi (the EngageLab SDK
 * is not served by the Maven registry): init starts the SDK for the configured app key, making
 * the install's registration id once and keeping it (see MTCorePrivatesApi).
 */
package com.engagelab.privates.push.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;
import com.engagelab.privates.core.api.MTCorePrivatesApi;
import java.security.SecureRandom;

public final class MTPushPrivatesApi {
    private static final String TAG = "EngageLab";

    private MTPushPrivatesApi() {
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MTCorePrivatesApi.PREFS, Context.MODE_PRIVATE);
        String appKey = prefs.getString(MTCorePrivatesApi.KEY_APP_KEY, "");
        if (appKey == null || appKey.trim().isEmpty()) {
            Log.e(TAG, "init: no app key configured");
            return;
        }
        String rid = prefs.getString(MTCorePrivatesApi.KEY_REGISTRATION_ID, "");
        if (rid == null || rid.isEmpty()) {
            byte[] random = new byte[10];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) hex.append(String.format("%02x", b));
            rid = hex.toString();
        }
        prefs.edit().putString(MTCorePrivatesApi.KEY_REGISTRATION_ID, rid)
                .putInt(MTCorePrivatesApi.KEY_INIT_PID, Process.myPid()).apply();
        if (prefs.getBoolean(MTCorePrivatesApi.KEY_DEBUG, false)) Log.d(TAG, "init registrationId=" + rid);
    }
}
