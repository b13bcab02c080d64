/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.WebChromeClient: the callbacks a page's
 * chrome client overrides, called by SystemWebChromeClient from the system web view.
 */
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    /** Returns true when the message was handled; false lets the web view log it. */
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }
}
