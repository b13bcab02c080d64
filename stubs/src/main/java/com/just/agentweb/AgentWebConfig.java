/*
 * Stand-in for AgentWeb's com.just.agentweb.AgentWebConfig: where AgentWeb keeps web data.
 */
package com.just.agentweb;

import android.content.Context;
import java.io.File;

public final class AgentWebConfig {
    private AgentWebConfig() {
    }

    /** The app's cache directory "agentweb-cache", made when missing. */
    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "agentweb-cache");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
