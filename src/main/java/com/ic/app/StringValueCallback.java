/*
 * A ValueCallback for String results that holds no target, only kind: kind 0 hands the result to
 * MainActivity.ignoreJsResult, and any other kind hands it to
 * AgentWebManager.ignoreJavaScriptResult.
 */
package com.ic.app;

import android.webkit.ValueCallback;

import com.ic.c8557.com_97a.web.AgentWebManager;

public final class StringValueCallback implements ValueCallback<String> {

    public final int kind;

    public StringValueCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(String result) {
        switch (this.kind) {
            case 0: MainActivity.ignoreJsResult(result);
                return;
            default: AgentWebManager.ignoreJavaScriptResult(result);
                return;
        }
    }
}
