/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.WebViewClient: the callbacks a page client
 * overrides. SystemWebViewClient calls them from the system web view's client; the defaults do
 * what X5's do.
 */
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class WebViewClient {

    /** Why the renderer of a web view went away. */
    public abstract static class RenderProcessGoneDetail {
        public abstract boolean didCrash();
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onPageCommitVisible(WebView view, String url) {
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }

    /** X5 only: the finished page shows nothing; blankType says how it was found blank. */
    public void onDetectedBlankScreen(String url, int blankType) {
    }
}
