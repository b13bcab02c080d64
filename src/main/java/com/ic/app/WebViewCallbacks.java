/*
 * A single object that can act both as a window-insets listener and as a WebView download listener
 * for one X5GameWebViewActivity; it keeps no state beyond that reference and has no kind switch.
 */
package com.ic.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.smtt.sdk.DownloadListener;

/**
 * Both callbacks forward unchanged to X5GameWebViewActivity methods of the held activity.
 * onApplyWindowInsets returns whatever applyWindowInsets returns.
 */
public final class WebViewCallbacks implements OnApplyWindowInsetsListener, DownloadListener {
    public final X5GameWebViewActivity activity;

    public WebViewCallbacks(X5GameWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return this.activity.applyWindowInsets(view, insets);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // All five download arguments keep their order, and contentLength stays a long without
        // being narrowed.
        this.activity.downloadFile(url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
