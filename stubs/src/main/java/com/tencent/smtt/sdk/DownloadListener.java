/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.sdk.DownloadListener: told when the page starts
 * a download (the X5 WebView passes android.webkit's download callback on to it).
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength);
}
