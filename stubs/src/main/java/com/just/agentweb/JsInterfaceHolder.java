/*
 * Stand-in for AgentWeb's com.just.agentweb.JsInterfaceHolder: adds Java objects to the page
 * (WebView.addJavascriptInterface).
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.webkit.WebView;

public final class JsInterfaceHolder {
    private final WebView webView;

    JsInterfaceHolder(WebView webView) {
        this.webView = webView;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public JsInterfaceHolder addJavaObject(String name, Object object) {
        // Unlike AgentWeb, this stub does not reject an object that lacks @JavascriptInterface
        // methods.
        if (name != null && object != null) webView.addJavascriptInterface(object, name);
        return this;
    }
}
