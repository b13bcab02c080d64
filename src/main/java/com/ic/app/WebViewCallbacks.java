package com.ic.app;

import android.view.View;

import com.tencent.smtt.sdk.DownloadListener;

import f3.q1_2;

/**
 * Both callbacks forward unchanged to static X5GameWebViewActivity methods for the held activity.
 * h returns whatever applyWindowInsets returns.
 */
public final class WebViewCallbacks implements f3.v_2, DownloadListener {
    public final X5GameWebViewActivity activity;

    public WebViewCallbacks(X5GameWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public q1_2 h(View view, q1_2 insets) {
        return com.ic.app.X5GameWebViewActivity.applyWindowInsets(this.activity, view, insets);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        com.ic.app.X5GameWebViewActivity.downloadFile(this.activity, url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
