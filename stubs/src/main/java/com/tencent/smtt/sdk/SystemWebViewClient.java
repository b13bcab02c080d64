/*
 * Part of the Tencent X5 (TBS) stand-in: the android.webkit.WebViewClient that an X5 WebView
 * installs on its system web view. It hands each callback on to the X5 WebViewClient, with the
 * X5 WebView and X5's request/error/response types, and looks for a blank page when a page
 * finishes (X5's onDetectedBlankScreen).
 */
package com.tencent.smtt.sdk;

import android.webkit.RenderProcessGoneDetail;

final class SystemWebViewClient extends android.webkit.WebViewClient {
    /** blankType passed to onDetectedBlankScreen: the finished document has an empty body. */
    static final int BLANK_EMPTY_BODY = 1;
    private static final String BLANK_CHECK = "(function(){var b=document.body;"
            + "return !b||(b.childElementCount===0&&!(b.innerText||'').trim());})()";

    private final WebView x5;
    private final WebViewClient client;

    SystemWebViewClient(WebView x5, WebViewClient client) {
        this.x5 = x5;
        this.client = client;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        // evaluateJavascript runs the check asynchronously and hands back its result JSON-encoded,
        // so a blank body arrives as the string "true". The callback can only run after this
        // method returns, so onDetectedBlankScreen always reaches the client after its
        // onPageFinished below, never before.
        view.evaluateJavascript(BLANK_CHECK, blank -> {
            if ("true".equals(blank)) client.onDetectedBlankScreen(url, BLANK_EMPTY_BODY);
        });
        client.onPageFinished(x5, url);
    }

    @Override
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        client.onPageCommitVisible(x5, url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
            android.webkit.WebResourceError error) {
        client.onReceivedError(x5, request(request),
                new com.tencent.smtt.export.external.interfaces.WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return error.getErrorCode();
                    }

                    @Override
                    public CharSequence getDescription() {
                        return error.getDescription();
                    }
                });
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
            android.webkit.WebResourceResponse response) {
        client.onReceivedHttpError(x5, request(request),
                new com.tencent.smtt.export.external.interfaces.WebResourceResponse() {
                    @Override
                    public int getStatusCode() {
                        return response.getStatusCode();
                    }
                });
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler,
            android.net.http.SslError error) {
        // Only cancel reaches the client here. android.webkit.SslErrorHandler's proceed is not
        // exposed through this handler.
        client.onReceivedSslError(x5,
                new com.tencent.smtt.export.external.interfaces.SslErrorHandler() {
                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                },
                new com.tencent.smtt.export.external.interfaces.SslError() {
                    @Override
                    public int getPrimaryError() {
                        return error.getPrimaryError();
                    }

                    @Override
                    public String getUrl() {
                        return error.getUrl();
                    }
                });
    }

    @Override
    public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
        return client.onRenderProcessGone(x5, new WebViewClient.RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return detail.didCrash();
            }
        });
    }

    private static com.tencent.smtt.export.external.interfaces.WebResourceRequest request(
            android.webkit.WebResourceRequest request) {
        return new com.tencent.smtt.export.external.interfaces.WebResourceRequest() {
            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }
        };
    }
}
