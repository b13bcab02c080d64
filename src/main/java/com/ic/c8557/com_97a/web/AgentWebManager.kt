/*
 * Hosts one AgentWeb WebView inside the activity's root layout and loads the current host from
 * HostURLManager. When the main frame fails with a network, HTTP or SSL error, it moves to the
 * next host. Each host load arms a main-thread render watchdog, which onContentRendered or a
 * main-frame error cancels; otherwise, after 12 seconds, it reports a timeout to Sentry, split by
 * whether the main document had finished. Volatile fields (lastStartedUrl, mainFrameErrored,
 * awaitingRenderUrl, pendingClearHistoryForUrl) link onPageStarted, onPageFinished and the error
 * callbacks, so that only the current main frame can mark the document finished or clear history.
 * initializeAgentWeb must run first, because every load and WebView call does nothing while
 * agentWeb is null; destroy cancels the watchdog and drops the instance.
 */
package com.ic.c8557.com_97a.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.app.HostURLManager
import com.ic.app.MainActivity
import com.ic.app.init
import com.ic.app.R
import com.ic.app.StringValueCallback
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.ic.c8557.com_97a.utils.Utils
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient

import io.sentry.SentryLevel

import java.net.URL
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Owns a single AgentWeb for the given activity, attached to rootView with match-parent width and
 * height.
 */
class AgentWebManager(private val activity: MainActivity,private val rootView: FrameLayout) {
    /**
     * Null until initializeAgentWeb and again after destroy; the public methods reach the WebView
     * through safe calls, so they quietly do nothing in those states.
     */
    var agentWeb: AgentWeb? = null
        private set
    /**
     * Created with a reference back to this manager; its interface object is registered with the
     * page as "AndroidJS" in initializeAgentWeb and released in destroy.
     */
    private var jsInterfaceManager: JSInterfaceManager? = JSInterfaceManager(activity, this)
    /**
     * Pending file chooser callback kept between onShowFileChooser and handleFileUploadResult;
     * both null it after answering, so each callback gets one reply.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Appended to the default user agent in configureWebViewSettings; string concatenation turns a
     * missing versionName into the text "null".
     */
    private val userAgent = " Apk/" + AppUtils.getAppInfo()?.versionName
    /**
     * Bound to the main looper, so the timeout runnable and onContentRendered's cleanup run on the
     * UI thread alongside the WebView callbacks.
     */
    private val renderWatchdogHandler = Handler(Looper.getMainLooper())
    // 渲染看门狗超时时间(毫秒)
    private val renderTimeoutMs: Long = 12_000L
    /**
     * Non-null only while a timeout runnable is posted; cancelRenderWatchdog and
     * suspendRenderWatchdog remove it and set it back to null.
     */
    @Volatile
    private var renderWatchdogRunnable: Runnable? = null
    /**
     * URL whose render is still awaited; it is cleared on render, main-frame error or timeout, and
     * isMainFrameSslError also uses it as a candidate main-frame URL.
     */
    @Volatile
    private var awaitingRenderUrl: String? = null
    // 渲染看门狗当前是否暂停(屏幕锁定/后台时置 true,避免误报 timeout)
    @Volatile
    private var renderPaused: Boolean = false
    // 记录目标主帧是否已 onPageFinished，用于区分超时时页面是否已加载完成
    @Volatile
    private var awaitingRenderDocFinished: Boolean = false


    // 加载完成后需要清空历史记录的目标 URL
    @Volatile
    private var pendingClearHistoryForUrl: String? = null
    // 最近一次 onPageStarted 的 URL，用于判断回调是否属于当前主帧
    @Volatile
    private var lastStartedUrl: String? = null
    // 本次加载是否已收到主帧错误；收到错误时 onPageFinished 不应记录“成功”
    @Volatile
    private var mainFrameErrored: Boolean = false

    private fun recordLoadedHost(url: String) {
        if (!url.startsWith("http")) return
        runCatching {
            val host = URL(url).host
            if (!host.isNullOrEmpty()) lastLoadedHost = host
        }
    }

    // 判断两个 URL 的 scheme 与 authority 是否一致
    private fun matchesExpectedHost(actualUrl: String, expectedUrl: String): Boolean {
        return try {
            val actual = Uri.parse(actualUrl)
            val expected = Uri.parse(expectedUrl)
            // A null scheme or authority never matches, so relative or opaque strings always give
            // false.
            actual.scheme != null && actual.scheme == expected.scheme && actual.authority != null && actual.authority == expected.authority
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * An SSL error counts as main-frame unless its URL can be tied to another origin; errors with
     * no URL count as main-frame, and so does any error when no main-frame URL is known.
     */
    private fun isMainFrameSslError(errorUrl: String?): Boolean {
        if (errorUrl.isNullOrEmpty()) return true
        val expectedHosts = listOfNotNull(
            getCurrentUrl().takeIf { it.isNotEmpty() },
            awaitingRenderUrl,
            lastStartedUrl,
            pendingClearHistoryForUrl
        )
        // 没有可比对的主帧 URL 时按主帧错误处理
        if (expectedHosts.isEmpty()) return true
        // Matches if the error URL shares scheme and authority with any of the current WebView
        // URL, the awaited render URL, the last started URL or the pending clear-history URL.
        return expectedHosts.any { expected -> matchesExpectedHost(errorUrl, expected) }
    }

    // AgentWeb 主帧错误容器 id 缓存
    private var errorContainerId: Int = 0

    /**
     * Cancels the watchdog first, so a posted runnable cannot report after the WebView is
     * destroyed; later getJSInterface calls then return null.
     */
    fun destroy() {
        cancelRenderWatchdog()
        agentWeb?.destroy()
        agentWeb = null
        jsInterfaceManager = null
    }

    /**
     * Returns an empty string, never null, when there is no WebView or no URL yet; callers test it
     * with isNotEmpty.
     */
    fun getCurrentUrl(): String {
        return agentWeb?.webCreator?.webView?.url ?: ""
    }

    fun getJSInterface(): JSInterfaceManager.JSInterface? {
        return jsInterfaceManager?.getJSInterface()
    }

    fun getWebView(): WebView? {
        return agentWeb?.webCreator?.webView
    }

    /**
     * Returns true only when the WebView took the back step itself; false leaves back handling to
     * the caller.
     */
    fun goBack(): Boolean {
        val webView = agentWeb?.webCreator?.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /**
     * Handles only request code 1001, the code onShowFileChooser starts with; a cancelled or empty
     * result sends null, which tells the WebView no file was chosen. Only the single data Uri is
     * read.
     */
    fun handleFileUploadResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1001) {
            val results = if (resultCode == Activity.RESULT_OK && data != null) {
                arrayOf(data.data)
            } else {
                null
            }
            fileUploadCallback?.onReceiveValue(results)
            fileUploadCallback = null
        }
    }

    /**
     * onPageLoadCompleted runs on every onPageFinished, including later navigations and failed
     * loads, not just the first page.
     */
    fun initializeAgentWeb(onPageLoadCompleted: () -> Unit) {
        agentWeb = AgentWeb.with(activity)
            .setAgentWebParent(
                rootView,
                FrameLayout.LayoutParams(-1, -1)
            )
            .closeIndicator()
            .setWebChromeClient(createWebChromeClient())
            .setWebViewClient(createWebViewClient(onPageLoadCompleted))
            .setMainFrameErrorView(createErrorView()) // 自定义主框架错误页面
            .createAgentWeb()
            .ready()
            .get()

        // Skipped only when the interface manager has been released.
        jsInterfaceManager?.let { manager ->
            agentWeb?.jsInterfaceHolder?.addJavaObject("AndroidJS", manager.getJSInterface())
        }


        // Gives the empty WebView the theme colour instead of white before any content paints.
        agentWeb?.webCreator?.webView?.setBackgroundColor(ThemeColors.primary())
        agentWeb?.webCreator?.webView?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // 处理图片下载，如二维码
                if (mimetype?.contains("image") == true) {
                    // Here the download URL is decoded as base64 image data; a null bitmap gives
                    // the failure toast.
                    url?.let { imageUrl ->
                        val bitmap = Utils.base64ToBitmap(imageUrl)
                        if (bitmap != null) {
                            // The millisecond timestamp gives each saved image its own file name.
                            val fileName = "qrcode_${System.currentTimeMillis()}.jpg"
                            val savedUri = Utils.saveImageToGallery(activity, bitmap, fileName)
                            // Success is judged only by whether the returned Uri's string form is
                            // non-empty.
                            if (savedUri.toString().isNotEmpty()) {
                                ToastUtils.showShort(activity.getString(R.string.download_success))
                            } else {
                                ToastUtils.showShort(activity.getString(R.string.download_failed))
                            }
                        } else {
                            ToastUtils.showShort(activity.getString(R.string.download_failed))
                        }
                    }
                } else {
                    // 非图片文件，使用系统默认方式打开
                    val intent = Intent(Intent.ACTION_VIEW)
                    // BROWSABLE limits matching to activities that accept links opened from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = if (url != null) Uri.parse(url) else null
                    // A URL with no handler, such as a blob: link or a null URL, throws
                    // ActivityNotFoundException and shows the failure toast instead of crashing.
                    try {
                        activity.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        // 无应用可打开（如 blob: 链接或空 URL）
                        ToastUtils.showShort(activity.getString(R.string.download_failed))
                    }
                }
            }
        })

        // config webview
        activity.registerForContextMenu(agentWeb?.webCreator?.webView)

        // 配置 WebView 设置
        configureWebViewSettings()
    }

    /**
     * Switches hosts: it stops the current load, resets the page-side completion flag and the
     * activity's render state, then loads the URL and arms the watchdog.
     */
    fun loadHostAndClearHistory(url: String) {
        val webView = agentWeb?.webCreator?.webView ?: return
        // A stopLoading failure is only logged, so the switch still goes ahead.
        try {
            webView.stopLoading()
        } catch (e: Exception) {
            Log.w("AgentWebManager", "stopLoading 异常", e)
        }
        getJSInterface()?.resetWebLoadComplete()
        activity.onRenderedReset()
        // Must be set before loadUrl, so that the onPageFinished for this load finds it and clears
        // the back history that points at the failed host.
        pendingClearHistoryForUrl = url
        recordLoadedHost(url)
        webView.loadUrl(url)
        armRenderWatchdog(url)
    }

    fun loadJavaScript(js: String) {
        // The result is handed to StringValueCallback(1), and nothing is returned to the caller.
        agentWeb?.webCreator?.webView?.evaluateJavascript(js, StringValueCallback(1))
    }

    /**
     * Returns without loading or arming the watchdog when HostURLManager has no current host;
     * unlike loadHostAndClearHistory, it neither stops the current load nor clears history.
     */
    fun loadMainUrl() {
        val mainUrl = HostURLManager.getCurrentHost(activity) ?: return
        recordLoadedHost(mainUrl)
        agentWeb?.webCreator?.webView?.loadUrl(mainUrl)
        armRenderWatchdog(mainUrl)
    }

    /**
     * lastLoadedHost is shared by every instance and written only through recordLoadedHost.
     */
    companion object {
        // 最近一次加载的域名
        @Volatile
        var lastLoadedHost: String? = null
            private set

        // 丢弃 evaluateJavascript 的返回值
        @JvmStatic
        fun ignoreJavaScriptResult(s: String?) {}
    }

    /**
     * A plain navigation: it records the host but arms no watchdog and keeps history, so render
     * timeouts and history clearing apply only to loadMainUrl and loadHostAndClearHistory.
     */
    fun loadUrl(url: String) {
        recordLoadedHost(url)
        agentWeb?.webCreator?.webView?.loadUrl(url)
    }

    // 内容渲染完成：取消渲染看门狗并重置已尝试的域名
    fun onContentRendered() {
        // Posted to the main handler, so it can be called from any thread without racing the arm
        // and timeout code; the tried-host record is reset only once a page has actually rendered.
        renderWatchdogHandler.post {
            cancelRenderWatchdog()
            HostURLManager.resetTriedHosts()
        }
    }

    /**
     * Pauses the WebView only; the watchdog is paused separately by suspendRenderWatchdog.
     */
    fun onPause() {
        agentWeb?.webCreator?.webView?.onPause()
    }

    fun onResume() {
        agentWeb?.webCreator?.webView?.onResume()
    }

    /**
     * Any earlier watchdog is replaced, and the document-finished flag starts as false for the new
     * URL. While paused, only the URL is recorded, and resumeRenderWatchdogIfAwaiting starts the
     * timer later.
     */
    private fun armRenderWatchdog(url: String) {
        cancelRenderWatchdog()
        awaitingRenderUrl = url
        awaitingRenderDocFinished = false
        // 锁屏/后台期间不挂 Runnable，避免误判 timeout
        if (renderPaused) return
        // Runs 12,000 ms after arming unless cancelled, and clears awaitingRenderUrl first, so
        // each arm reports at most once. For example, if the main document finished but
        // onContentRendered was not called within 12 s, the report goes to reportDomainStage at
        // WARNING with doc_loaded=true; otherwise it goes to reportHighFreqStage.
        val runnable = Runnable {
            val stuckUrl = awaitingRenderUrl ?: return@Runnable
            awaitingRenderUrl = null
            // 按主帧是否已加载完成区分上报方式
            val docFinished = awaitingRenderDocFinished
            // The URL passes through SentryUtils.sanitizeUrl before it goes into the report
            // message.
            val stageMsg = "内容超时未渲染 doc_loaded=$docFinished ${SentryUtils.sanitizeUrl(stuckUrl)}"
            if (docFinished) {
                SentryUtils.reportDomainStage(
                    "webview_render_timeout",
                    stageMsg,
                    null,
                    SentryLevel.WARNING,
                    "critical",
                    phase = SentryUtils.PHASE_PAGE
                )
            } else {
                SentryUtils.reportHighFreqStage(
                    "webview_render_timeout",
                    stageMsg,
                    phase = SentryUtils.PHASE_PAGE
                )
            }
        }
        renderWatchdogRunnable = runnable
        renderWatchdogHandler.postDelayed(runnable, renderTimeoutMs)
    }

    // 屏幕锁定/后台期挂起渲染看门狗
    fun suspendRenderWatchdog() {
        // Keeps awaitingRenderUrl and awaitingRenderDocFinished, so a later resume can re-arm the
        // same URL.
        renderPaused = true
        renderWatchdogRunnable?.let { renderWatchdogHandler.removeCallbacks(it) }
        renderWatchdogRunnable = null
    }

    // 屏幕回前台/解锁后恢复渲染看门狗，沿用原 URL 重新计时
    fun resumeRenderWatchdogIfAwaiting() {
        // Restarts the full 12 s from zero, not the remaining time; if a runnable is still posted,
        // as with a resume that had no suspend, nothing changes.
        renderPaused = false
        val url = awaitingRenderUrl ?: return
        if (renderWatchdogRunnable != null) return // 已有 Runnable 在等,无需重复
        // armRenderWatchdog resets the finished flag to false, so the value is saved here and
        // restored after arming.
        val docFinishedSnapshot = awaitingRenderDocFinished
        armRenderWatchdog(url)
        // 保留原 docFinished 记录,供 timeout 分支判定
        awaitingRenderDocFinished = docFinishedSnapshot
    }

    /**
     * Also clears awaitingRenderUrl, so after a cancel a resume does nothing and
     * isMainFrameSslError no longer compares against that URL.
     */
    private fun cancelRenderWatchdog() {
        renderWatchdogRunnable?.let { renderWatchdogHandler.removeCallbacks(it) }
        renderWatchdogRunnable = null
        awaitingRenderUrl = null
    }


    /**
     * Reloads without arming the watchdog or touching the error flags.
     */
    fun reload() {
        agentWeb?.webCreator?.webView?.reload()
    }



    private fun configureWebViewSettings() {
        // The second argument lets the renderer priority drop while the WebView is not visible.
        agentWeb?.webCreator?.webView?.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        agentWeb?.webCreator?.webView?.let { webView ->
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // File access is on, but universal access from file URLs is turned off further
                // down.
                allowFileAccess = true
                blockNetworkImage = false
                loadsImagesAutomatically = true
                // builtInZoomControls is assigned again below and the later value holds: pinch
                // zoom ends up on, and displayZoomControls hides the on-screen buttons.
                setBuiltInZoomControls(false)
                setSupportMultipleWindows(false)
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                // Keeps page text at 100% whatever the system font scale.
                setTextZoom(100)
                offscreenPreRaster = true
                databasePath = AgentWebConfig.getCachePath(webView.context)
                savePassword = false
                saveFormData = false
                webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                javaScriptCanOpenWindowsAutomatically = true
                allowUniversalAccessFromFileURLs = false
                // An https page may never load http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Accepts third-party cookies for this WebView only.
                CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb?.webCreator?.webView, true)
                // Removes a fixed substring from the default user agent (replace does nothing when
                // it is absent), then appends " Apk/<versionName>".
                val customUserAgent = WebSettings.getDefaultUserAgent(activity)
                    .replace("AgentWeb/5.0.8 UCBrowser/11.6.4.950 ", "") + userAgent
                userAgentString = customUserAgent
            }
        }
    }

    /**
     * AgentWeb shows this view when the main frame fails. The background image spans the screen
     * width, and its height is width/1.06: 1080 px gives 1018 px, because toInt truncates 1018.87.
     * FIT_XY stretches the image to fill that box.
     */
    private fun createErrorView(): View {
        val errorView = activity.layoutInflater.inflate(R.layout.home_erroe_layout, null)
        val backgroundImageView = errorView.findViewById<ImageView>(R.id.home_bg)
        backgroundImageView?.apply {
            val screenWidth = activity.resources.displayMetrics.widthPixels
            val layoutParams = this.layoutParams
            layoutParams.apply {
                width = screenWidth
                height = (screenWidth / 1.06).toInt()
            }
            this.layoutParams = layoutParams
            scaleType = ImageView.ScaleType.FIT_XY
        }

        // Reload resets the tried hosts, then reruns HostURLManager.init in the activity's
        // lifecycle scope; an init failure is only logged, and the current host is read anyway.
        errorView.findViewById<TextView>(R.id.reload)?.setOnClickListener {
            // 重新加载：先重置已尝试的域名，再重新初始化域名
            HostURLManager.resetTriedHosts()
            activity.showLoading()
            activity.lifecycleScope.launch {
                try {
                    HostURLManager.init(activity)
                } catch (e: Exception) {
                    Log.e("AgentWebManager", "重新 init 异常", e)
                }
                val url = HostURLManager.getCurrentHost(activity)
                // Loads only when a host exists and HostURLManager reports it verified; otherwise
                // it shows the contact toast and hides the loading view.
                if (!url.isNullOrEmpty() && HostURLManager.isVerify) {
                    loadHostAndClearHistory(url)
                } else {
                    ToastUtils.showShort(activity.getString(R.string.contact_customer_service))
                    activity.hideLoading()
                }
            }
        }

        val tgButton = errorView.findViewById<TextView>(R.id.tg)
        tgButton?.setOnClickListener {
            // Any failure to open the configured link, including no handler, shows the contact
            // toast.
            try {
                val intent = Intent("android.intent.action.VIEW")
                val tgLink = activity.getString(R.string.errorBrowserUrl)
                intent.data = Uri.parse(tgLink)
                activity.startActivity(intent)
            } catch (_: Exception) {
                ToastUtils.showShort(activity.getString(R.string.contact_customer_service))
            }
        }

        // The button is shown only when the link resource is non-empty.
        tgButton.visibility = if (activity.getString(R.string.errorBrowserUrl).isEmpty()) View.GONE else View.VISIBLE

        return errorView
    }



    /**
     * Callbacks here share this manager's volatile fields, which decide what counts as the current
     * main frame.
     */
    private fun createWebViewClient(onPageLoadCompleted: () -> Unit): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 仅当 finished 的 URL 匹配本次主帧且未出错时，记录主帧已加载完成
                if (url != null) {
                    // The document is marked finished only if the finished URL shares scheme and
                    // authority with the last started URL and no main-frame error has come since
                    // that start; for example, an HTTP error on host A leaves mainFrameErrored
                    // true until onPageStarted for host B resets it.
                    val startedUrl = lastStartedUrl
                    if (startedUrl != null &&
                        matchesExpectedHost(url, startedUrl) &&
                        !mainFrameErrored) {
                        awaitingRenderDocFinished = true
                        SentryUtils.addDomainBreadcrumb("page_finished", "主帧加载完成 ${SentryUtils.sanitizeUrl(url)}")
                    }
                }
                // Clears history on the first matching finish only, so back navigation cannot
                // return to the failed host's pages.
                val targetHost = pendingClearHistoryForUrl
                if (targetHost != null && view != null && url != null &&
                    matchesExpectedHost(url, targetHost)) {
                    view.clearHistory()
                    pendingClearHistoryForUrl = null
                }
                // 页面背景为近白色时改用主题色，避免闪白（动态色版）
                view?.evaluateJavascript(
                    """
                    (function() {
                        var bg = getComputedStyle(document.documentElement).backgroundColor;
                        var patch = true;
                        var m = bg && bg.match(/rgba?\(([^)]+)\)/);
                        if (m) {
                            var p = m[1].split(',');
                            var a = p.length > 3 ? parseFloat(p[3]) : 1;
                            if (a > 0.1) {
                                var lum = 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
                                patch = lum > 200; // 仅近白/浅色才兜底，深色设计不动
                            }
                        }
                        if (patch) document.documentElement.style.backgroundColor = '$docBgColor';
                    })();
                    """.trimIndent(),
                    null
                )

                // The script injected above sets the root background to docBgColor when the page
                // background is unparsable, nearly transparent (alpha ≤ 0.1) or light. For
                // example, rgb(255,255,255) gives a luminance of 255, which is over 200, so it is
                // patched; rgb(40,40,40) gives 40 and is kept. Cookies are then flushed to storage
                // before the completion callback runs.
                CookieManager.getInstance().flush()
                onPageLoadCompleted()

                // On Messages pages, any element with a fixed height and hidden overflow is
                // switched to scrollable, once per finished load.
                if(url?.contains("home/Messages") == true) {
                        var js = """
                            (function() {
                                function fixScrolling() {
                                    // 修复可能被设置为固定高度的容器
                                    var containers = document.querySelectorAll('div, section, main, .container, .content, .page, .view');
                                    containers.forEach(function(container) {
                                        var style = window.getComputedStyle(container);
                                        if (style.height && style.height !== 'auto' && style.overflow === 'hidden') {
                                            container.style.overflow = 'auto';
                                            container.style.webkitOverflowScrolling = 'touch';
                                        }
                                    });
                                }
                                // 立即执行一次
                                fixScrolling();
                            })();
                        """.trimIndent()
                        activity.loadjsCall(js)
                }
            }

            /**
             * Each new main-frame start clears the error flag and records the URL that
             * onPageFinished compares against.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mainFrameErrored = false
                lastStartedUrl = url
                SentryUtils.addDomainBreadcrumb("page_started", "主帧开始加载 ${SentryUtils.sanitizeUrl(url)}")
            }

            /**
             * Only main-frame errors trigger host failover; subresource errors go to default
             * handling.
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // 区分主框架和子资源错误
                if (request != null && request.isForMainFrame) {
                    Log.e("AgentWebManager", "主帧加载失败: ${error?.description}")
                    // Cancelling stops a failed load from also reporting a render timeout;
                    // loadHostAndClearHistory re-arms the watchdog for the next host.
                    cancelRenderWatchdog()
                    mainFrameErrored = true

                    // 离线检测：无网络时直接记录，不走域名切换
                    if (!NetworkUtils.isConnected()) {
                        // When offline, only a breadcrumb is written, and no host is used up by
                        // failover, since every host would fail the same way.
                        SentryUtils.addDomainBreadcrumb("offline_no_failover", "设备离线，跳过域名转移: ${SentryUtils.sanitizeUrl(request.url.toString())} - ${error?.description}", SentryLevel.INFO)
                        super.onReceivedError(view, request, error)
                        return
                    }

                    // 切换到下一个可用域名
                    val target = HostURLManager.fallbackToNextHost()
                    // A non-empty target loads the next host; when none is left, a terminal
                    // failure is reported and default error handling runs.
                    if (!target.isNullOrEmpty()) {
                        // breadcrumb: 网络错误 → 切换域名尝试
                        SentryUtils.addDomainBreadcrumb("webview_main_frame", "主帧加载失败，切换域名: ${SentryUtils.sanitizeUrl(request.url.toString())} - ${error?.description}", SentryLevel.WARNING)
                        loadHostAndClearHistory(target)
                    } else {
                        HostURLManager.reportTerminalFailure("webview_main_frame", "WebView 主帧加载失败且无可用域名(错误页): ${SentryUtils.sanitizeUrl(request.url.toString())} - ${error?.description}")
                        super.onReceivedError(view, request, error)
                    }
                } else {
                    // 子资源错误：不切换域名，让页面继续运行
                    super.onReceivedError(view, request, error)
                }
            }

            /**
             * Has no offline check, since an HTTP status means a response did arrive.
             */
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request != null && request.isForMainFrame) {
                    Log.e("AgentWebManager", "主帧 HTTP 错误: ${errorResponse?.statusCode} ${request.url}")
                    cancelRenderWatchdog()
                    mainFrameErrored = true
                    // 切换到下一个可用域名
                    val target = HostURLManager.fallbackToNextHost()
                    if (!target.isNullOrEmpty()) {
                        // breadcrumb: HTTP 错误 → 切换域名尝试
                        SentryUtils.addDomainBreadcrumb("webview_main_frame", "主帧 HTTP 错误，切换域名: ${errorResponse?.statusCode} ${SentryUtils.sanitizeUrl(request.url.toString())}", SentryLevel.WARNING)
                        loadHostAndClearHistory(target)
                    } else {
                        HostURLManager.reportTerminalFailure("webview_main_frame", "WebView 主帧 HTTP 错误且无可用域名(错误页): ${errorResponse?.statusCode} ${SentryUtils.sanitizeUrl(request.url.toString())}")
                        // When no host is left, AgentWeb's error container is revealed directly
                        // through showMainFrameError.
                        showMainFrameError()
                    }
                }
            }
            /**
             * The handler is always cancelled first, so no load ever goes ahead on the failing
             * certificate.
             */
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // SSL 错误一律取消加载，不信任出错的证书
                handler?.cancel()
                Log.e("AgentWebManager", "SSL 错误: ${error?.primaryError} url=${error?.url}")

                // 过滤 iframe/子资源 SSL 错误，错误域名不匹配主帧时不触发域名切换
                if (!isMainFrameSslError(error?.url)) {
                    // breadcrumb only，不升级 Sentry 事件
                    SentryUtils.addDomainBreadcrumb("subresource_ssl_error", "子资源 SSL 错误(已拦截，不切域名): ${error?.primaryError} url=${SentryUtils.sanitizeUrl(error?.url)}")
                    return
                }
                // From here on the error counts as main-frame: the watchdog stops and the success
                // flag is blocked before failover.
                cancelRenderWatchdog()
                mainFrameErrored = true

                // 证书未生效/已过期/日期无效，可能是设备时间偏差，附带设备时间
                val isClockSuspect = error?.primaryError == SslError.SSL_NOTYETVALID ||
                        error?.primaryError == SslError.SSL_EXPIRED ||
                        error?.primaryError == SslError.SSL_DATE_INVALID
                // Not-yet-valid, expired and invalid-date errors attach the device time, so skewed
                // clocks can be spotted in reports.
                val timeTrace = if (isClockSuspect) " clock_skew device_time=${Date()}" else ""

                // SSL 错误同样切换到下一个可用域名
                val target = HostURLManager.fallbackToNextHost()
                if (!target.isNullOrEmpty()) {
                    // breadcrumb: SSL 错误 → 切换域名尝试
                    SentryUtils.addDomainBreadcrumb("webview_main_frame", "主帧 SSL 错误，切换域名: ${error?.primaryError}$timeTrace url=${SentryUtils.sanitizeUrl(error?.url)}", SentryLevel.WARNING)
                    loadHostAndClearHistory(target)
                } else {
                    // For the terminal report, the device time goes in as a structured extra
                    // rather than only in the message.
                    val extras = if (isClockSuspect) mapOf("device_time" to Date().toString()) else null
                    val clockTag = if (isClockSuspect) " clock_skew" else ""
                    HostURLManager.reportTerminalFailure("webview_main_frame", "WebView 主帧 SSL 错误且无可用域名(错误页): ${error?.primaryError}$clockTag url=${SentryUtils.sanitizeUrl(error?.url)}", extras)
                    showMainFrameError()
                }
            }

            /**
             * http and https URLs (any case) return false, so the WebView loads them; about:blank
             * is swallowed; other schemes go to the app, and any exception returns false.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                try {
                    val url = request?.url?.toString()!!
                    // http/https 交给 WebView 自己加载，其余链接由应用处理
                    if (url.isNotEmpty() && !url.lowercase(Locale.getDefault()).startsWith("http")) {
                        // about:blank 直接拦截
                        if (url.lowercase(Locale.getDefault()).startsWith("about:blank")) return true
                        // 处理非HTTP链接
                        if (url.startsWith("tm-action")) {
                            val param = url.split("::").dropLastWhile { it.isEmpty() }
                                .toTypedArray()

                            // A bare "tm-action" with no action returns false.
                            if (param.size == 1) return false
                            val externalUrl = if (param.size > 2) param[2] else null
                            // Only openUrl with a target opens an external viewer; a blank target,
                            // or any other action, is swallowed with true.
                            if ("openUrl" == param[1] && externalUrl != null) {
                                // 空URL防护
                                if (externalUrl.trim { it <= ' ' }.isEmpty()) return true
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.data = Uri.parse(externalUrl)
                                activity.startActivity(intent)
                                return super.shouldOverrideUrlLoading(view, request)
                            }
                            return true
                        }
                        // Any other non-http scheme, such as tel:, goes to ACTION_VIEW; with no
                        // handler, the exception is caught and false is returned.
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = request.url
                        activity.startActivity(intent)
                        return true
                    }
                    return false
                } catch (e: Exception) {
                    Log.w("AgentWebManager", "shouldOverrideUrlLoading 异常 url=${request?.url}", e)
                    return false
                }
            }
        }
    }

    /**
     * Only file choosing and permission requests change default behaviour.
     */
    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            /**
             * Any earlier pending callback is answered with null before being replaced, so no
             * chooser request is left unanswered. Returns true when the chooser started; on
             * failure it clears the callback and returns false.
             */
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
            ): Boolean {
                // 处理新的文件选择请求
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"

                try {
                    // Request code 1001 must match the check in handleFileUploadResult.
                    activity.startActivityForResult(Intent.createChooser(intent, "Choose File"), 1001)
                    return true
                } catch (e: Exception) {
                    fileUploadCallback = null
                    Log.e("AgentWebManager", "文件选择器启动失败", e)
                    return false
                }
            }

            override fun onPermissionRequest(permissionRequest: PermissionRequest?) {
                val request = permissionRequest ?: return
                // 仅向当前主帧同源的页面授予权限
                val origin = request.origin?.toString()
                val pageUrls = listOfNotNull(
                    getCurrentUrl().takeIf { it.isNotEmpty() },
                    lastStartedUrl
                )
                if (origin != null && pageUrls.any { matchesExpectedHost(origin, it) }) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
    }

    /**
     * Reveals AgentWeb's error container by looking up its id by resource name. A found id is
     * cached, but 0 (not found) is logged and left as is, so the lookup is tried again on the next
     * call.
     */
    private fun showMainFrameError() {
        // 显示 AgentWeb 主帧错误页容器
        agentWeb ?: return
        val contentView = agentWeb?.webCreator?.webParentLayout
        if (contentView == null) return
        if (errorContainerId == 0) {
            errorContainerId = activity.resources.getIdentifier(
                "mainframe_error_container_id", "id", activity.packageName
            )
            if (errorContainerId == 0) {
                Log.w("AgentWebManager", "未找到 mainframe_error_container_id，AgentWeb 版本可能变更")
                return
            }
        }
        try {
            val errorContainer = contentView.findViewById<FrameLayout>(errorContainerId)
            if (errorContainer != null) {
                errorContainer.visibility = View.VISIBLE
                return
            }
        } catch (e: Exception) {
            Log.w("AgentWebManager", "触发主帧错误页失败", e)
        }
    }

    // 动态读取主题色，供防闪白 JS 注入
    private val docBgColor: String
        get() = ThemeColors.primaryHex()
}
