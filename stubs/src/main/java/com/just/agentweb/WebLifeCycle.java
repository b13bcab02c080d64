/*
 * Stand-in for AgentWeb's com.just.agentweb.WebLifeCycle: ends the WebView (once): stops it,
 * takes it out of its parent and destroys it.
 */
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebLifeCycle {
    private final WebView webView;
    private boolean destroyed;

    WebLifeCycle(WebView webView) {
        this.webView = webView;
    }

    public void onDestroy() {
        if (destroyed) return;
        destroyed = true;
        webView.stopLoading();
        if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
    }
}
