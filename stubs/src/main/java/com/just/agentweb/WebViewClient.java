/*
 * Stand-in for AgentWeb's com.just.agentweb.WebViewClient, an android.webkit.WebViewClient whose
 * defaults do AgentWeb's work: web links load in the WebView, other links go (after asking) to
 * the app that handles them, and a main-frame failure shows the error view until a page loads.
 * Subclasses call super to keep this.
 */
package com.just.agentweb;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    WebCreator webCreator;
    DefaultWebClient.OpenOtherPageWays openOtherPageWays;
    private boolean mainFrameFailed;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl()).addCategory(Intent.CATEGORY_BROWSABLE);
        if (openOtherPageWays == DefaultWebClient.OpenOtherPageWays.ASK
                && intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(request.getUrl().toString())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                            // The app went away while the dialog was up.
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mainFrameFailed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!mainFrameFailed && webCreator != null) webCreator.showMainFrameError(false);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        mainFrameFailed = true;
        if (webCreator != null) webCreator.showMainFrameError(true);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The app decides whether an HTTP error shows the error view; the page it got is no success.
        if (request.isForMainFrame()) mainFrameFailed = true;
    }
}
