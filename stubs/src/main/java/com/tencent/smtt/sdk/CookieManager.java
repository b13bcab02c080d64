/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.CookieManager: hands on to the system
 * android.webkit.CookieManager, which the X5 WebView's inner system web view uses.
 */
package com.tencent.smtt.sdk;

public final class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();

    private CookieManager() {
    }

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void setAcceptCookie(boolean accept) {
        android.webkit.CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        if (webView == null) return;
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView.getView(), accept);
    }
}
