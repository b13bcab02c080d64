/*
 * Relays X5 WebView callbacks to an optional GameLoadMonitor and sorts each failure into a
 * main-frame or a sub-resource error. It also runs the page-loaded callback after the monitor has
 * seen the finish. Without a monitor every report does nothing, but onPageLoaded still runs and a
 * dead renderer still finishes the activity.
 */
package com.ic.c8557.com_97a.web

import com.ic.app.X5GameWebViewActivity
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * 游戏页 X5 WebViewClient：把页面事件交给 [GameLoadMonitor]，页面加载完成时执行 [onPageLoaded]。
 * [mainFrameHost] 为主帧域名（为空时所有 SSL 错误按主帧处理）。
 */
class X5WebViewClient(
    private val activity: X5GameWebViewActivity,
    private val mainFrameHost: String?,
    private val onPageLoaded: (WebView?, String?) -> Any?,
    private val loadMonitor: GameLoadMonitor?,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        loadMonitor?.onFinished(url)
        // The monitor is told first, so it has recorded the finish before onPageLoaded runs.
        onPageLoaded(view, url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        loadMonitor?.onCommitVisible(url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // A null error is reported with code 0.
        val code = error?.errorCode ?: 0
        if (request?.isForMainFrame == true) {
            loadMonitor?.onMainFrameError(code, error?.description?.toString())
        } else {
            loadMonitor?.onSubresourceError(code)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, response)
        // Without a response the status is 0; without a request the error counts as not
        // main-frame.
        loadMonitor?.onHttpError(response?.statusCode ?: 0, request?.isForMainFrame == true)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // 不信任出错的证书：一律取消加载
        handler?.cancel()
        val code = error?.primaryError ?: 0
        val errorHost = GameLoadState.hostOf(error?.url.orEmpty())
        if (mainFrameHost.isNullOrEmpty() || errorHost.equals(mainFrameHost, ignoreCase = true)) {
            loadMonitor?.onMainFrameError(code, "SSL error")
        } else {
            loadMonitor?.onSubresourceError(code)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: WebViewClient.RenderProcessGoneDetail?): Boolean {
        loadMonitor?.onRenderGone(detail?.didCrash() == true)
        // 渲染进程已退出，WebView 不可再用：关闭游戏页回到大厅
        activity.finish()
        // Returning true reports the renderer exit as handled; the activity is already finishing.
        return true
    }

    override fun onDetectedBlankScreen(url: String?, blankType: Int) {
        super.onDetectedBlankScreen(url, blankType)
        loadMonitor?.onBlankScreen(blankType)
    }
}
