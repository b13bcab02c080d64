/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.WebView, which the Maven registry does not
 * serve. Like X5 on the system kernel, it is a FrameLayout around an android.webkit.WebView and
 * hands every call on to that view; the X5 clients are driven through adapters installed on it.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    private final android.webkit.WebView webView;
    private final WebSettings settings;

    public WebView(Context context) {
        super(context);
        webView = new android.webkit.WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(webView.getSettings());
    }

    /** The system web view that loads and draws the pages. */
    public android.webkit.WebView getView() {
        return webView;
    }

    /** Always the system kernel here: no X5 kernel is installed. */
    public boolean isX5Core() {
        return false;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(new SystemWebViewClient(this, client));
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(new SystemWebChromeClient(this, client));
    }

    public void setDownloadListener(DownloadListener listener) {
        webView.setDownloadListener(listener == null ? null : listener::onDownloadStart);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public WebBackForwardList copyBackForwardList() {
        return webView.copyBackForwardList();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void clearFormData() {
        webView.clearFormData();
    }

    public void clearSslPreferences() {
        webView.clearSslPreferences();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void destroy() {
        webView.destroy();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    @Override
    public void setOverScrollMode(int mode) {
        super.setOverScrollMode(mode);
        // View's constructor calls this before the inner view exists.
        if (webView != null) webView.setOverScrollMode(mode);
    }
}
