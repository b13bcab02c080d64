/*
 * Stand-in for AgentWeb's com.just.agentweb.WebChromeClient, an android.webkit.WebChromeClient
 * whose progress callback drives AgentWeb's progress indicator (subclasses call super to keep it).
 */
package com.just.agentweb;

import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    WebCreator webCreator;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (webCreator != null) webCreator.setProgress(newProgress);
    }
}
