package com.ic.app;

import android.webkit.ValueCallback;

import com.ic.c8557.com_97a.web.AgentWebManager;

public final class StringValueCallback implements ValueCallback {

    public final int kind;

    public StringValueCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(Object param) {
        // The cast runs before the switch, so a non-String value throws ClassCastException for
        // every kind.
        String s = (String) param;
        switch (this.kind) {
            case 0: com.ic.app.MainActivity.ignoreJsResult(s);
                return;
            default: AgentWebManager.ignoreJavaScriptResult(s);
                return;
        }
    }
}
