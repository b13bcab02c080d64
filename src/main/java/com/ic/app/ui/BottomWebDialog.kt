/*
 * Shows a web page in a panel that slides up from the bottom of the host Activity over a dimmed
 * backdrop, and slides it back down before removing itself. Construction builds a dim overlay and
 * a bottom-aligned container sized to 80% of the longer screen side, loads the page into it
 * through AgentWeb, and parks the container below its final position with the whole view
 * transparent. show() and dismiss() animate between these states, and dismissDialog removes the
 * view and calls onDismiss. File-chooser requests keep a pending ValueCallback that the host must
 * settle through handleFileChooserResult. A JavaScript bridge named AndroidJS exposes key-value
 * storage and intent launching, and some of its methods check pageUrl against the dialog's own
 * origin.
 */
package com.ic.app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import com.ic.app.R
import com.ic.app.X5GameWebViewActivity
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import java.util.Locale

/**
 * 底部 AgentWeb 弹窗
 * 从底部升起，顶部可点击关闭区域，高度为屏幕的80%
 */
class BottomWebDialog(
    private val context: Activity,
    private val url: String,
    private val onDismiss: () -> Unit
) : FrameLayout(context) {
    
    /**
     * Request code for the system picker started in onShowFileChooser; the host Activity receives
     * the result under this code and has to pass it to handleFileChooserResult.
     */
    companion object {
        // 底部对话框文件选择请求码
        const val BOTTOM_DIALOG_FILE_CHOOSER_REQUEST = 2001
    }
    
    /**
     * Assigned in setupDialog, which runs from init, so it is set before onDetachedFromWindow can
     * use it.
     */
    private lateinit var agentWeb: AgentWeb
    /**
     * Set to true by show() and to false by dismiss(), so repeated calls to either one do not
     * restart its animations.
     */
    private var isShowing = false
    
    // 文件上传回调，用于传递文件选择结果
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * While true, dismiss() returns early, so overlay taps and the JS finishActivity call do
     * nothing. handleFileChooserResult, clearFileUploadCallback and forceDismiss reset it.
     */
    private var isFileChooserActive = false
    
    // 当前主帧页面地址（onPageStarted 时更新），供 JS 接口校验来源
    @Volatile
    private var pageUrl: String? = null
    
    /**
     * 是否与弹窗自身页面（url）同源（协议 + 主机 + 端口）
     */
    private fun isOwnOrigin(other: String?): Boolean {
        // Compares scheme and authority (userinfo, host and port as written), so a URL that spells
        // out the default port, such as host:443, does not match a URL that gives only host.
        val own = Uri.parse(url)
        // A null candidate returns false at once, so a null pageUrl or permission origin never
        // counts as same-origin.
        val actual = Uri.parse(other ?: return false)
        return own.scheme != null && own.scheme == actual.scheme && own.authority != null && own.authority == actual.authority
    }
    
    /**
     * 获取文件上传回调
     */
    fun getFileUploadCallback(): ValueCallback<Array<Uri>>? = fileUploadCallback
    
    /**
     * 清理文件上传回调
     */
    fun clearFileUploadCallback() {
        // Drops the stored callback without calling onReceiveValue on it and lets dismiss() work
        // again.
        fileUploadCallback = null
        isFileChooserActive = false
    }
    
    init {
        // Runs at construction, so the page starts loading before show() is ever called.
        setupDialog()
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private fun setupDialog() {
        // 设置整个容器的布局参数
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        
        // 设置透明背景，让内部视图自己处理
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        
        // 创建背景遮罩（变暗效果）
        val overlayView = View(context).apply {
            // Fills the whole dialog behind the panel. The part above the panel is the
            // tap-to-close area.
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            // ARGB with alpha 0x80, which is about half-opaque black.
            setBackgroundColor(0x80000000.toInt()) // 50%透明度黑色
            // Goes through dismiss(), so a tap has no effect while the dialog is hidden or a file
            // chooser is open.
            setOnClickListener { dismiss() }
        }
        
        // 创建WebView容器
        val webViewContainer = FrameLayout(context).apply {
            // 计算容器高度 - 使用屏幕较长边的80%
            // 检测屏幕方向，横屏时使用屏幕宽度，竖屏时使用屏幕高度
            val isLandscape = resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels
            // Picks the longer side in either orientation. For example, a 1080x2400 portrait
            // screen and a 2400x1080 landscape screen both give 2400, so the container height is
            // 1920 px in both cases.
            val screenHeight = if (isLandscape) {
                // 横屏时使用屏幕宽度
                resources.displayMetrics.widthPixels
            } else {
                // 竖屏时使用屏幕高度
                resources.displayMetrics.heightPixels
            }
            // The result is truncated toward zero: 2401 * 0.8 = 1920.8 becomes 1920.
            val containerHeight = (screenHeight * 0.8f).toInt()
            
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                containerHeight
            ).apply {
                // Anchors the panel to the bottom, which leaves the overlay exposed above it.
                gravity = Gravity.BOTTOM
                // Android 15（API 35）及以上预留导航栏高度，低版本不留边距
                val bottomMargin = if (Build.VERSION.SDK_INT >= 35) {
                    // On API 35 and above the margin is taken once here from
                    // getNavigationBarHeight. Below that it starts at 0, and the inset listener
                    // sets it later.
                    getNavigationBarHeight()
                } else {
                    0
                }
                // Keeps the margin from going negative.
                this.bottomMargin = if (bottomMargin > 0) bottomMargin else 0
            }
            
            // 设置背景
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
            
            // 创建圆角背景
            background = ContextCompat.getDrawable(context, R.drawable.bottom_dialog_background)
            
            // 适配 Android 15 edge-to-edge 模式
            if (Build.VERSION.SDK_INT >= 35) { // Android 15（API 35）及以上
                // On API 35 and above the listener returns the insets unchanged, so the margin set
                // at construction stays. Below API 35, applyBottomInset rewrites bottomMargin
                // every time insets are dispatched.
                ViewCompat.setOnApplyWindowInsetsListener(this@apply) { view, insets ->
                    // Android 15：透传insets，让内容延伸到导航栏
                    passThroughInsets(view, insets)
                }
            } else {
                // 其他版本：根据导航栏设置底部边距
                ViewCompat.setOnApplyWindowInsetsListener(this@apply) { view, insets ->
                    applyBottomInset(view, insets)
                }
            }
        }
        
        // 初始化AgentWeb
        agentWeb = AgentWeb.with(context as AppCompatActivity)
            .setAgentWebParent(webViewContainer, FrameLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .setWebChromeClient(object : WebChromeClient() {
                // Grants every requested resource when the requesting origin matches the dialog
                // URL, and denies the request otherwise. A null request falls into the deny
                // branch, where the safe call does nothing.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // 仅向弹窗自身页面同源的请求授予权限，其余拒绝
                    if (isOwnOrigin(request?.origin?.toString())) request?.grant(request.resources) else request?.deny()
                }
                
                // Returning true tells the WebView that the page's file input will be answered
                // through filePathCallback.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // 保存回调，供外部调用
                    fileUploadCallback = filePathCallback
                    // Set before either hand-off so the dialog cannot be dismissed while the
                    // picker is open.
                    isFileChooserActive = true
                    
                    // 宿主为 X5GameWebViewActivity 时交由其处理文件选择
                    if (context is X5GameWebViewActivity) {
                        // The host Activity receives the same callback and chooser params, and it
                        // decides how and when the callback is answered.
                        context.handleBottomDialogFileChooser(filePathCallback, fileChooserParams)
                        return true
                    }
                    
                    // 否则打开系统文件选择器（默认方式）
                    val intent = fileChooserParams?.createIntent()
                    // If createIntent returns null, no picker is launched, but the method still
                    // returns true, so the callback and the active flag stay set until cleared
                    // from outside.
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // Replaces whatever types the page accepts: the picker is limited to
                        // images.
                        intent.type = "image/*"
                        // ACTION_OPEN_DOCUMENT is used together with CATEGORY_OPENABLE so that
                        // only content the app can open is offered.
                        intent.action = Intent.ACTION_OPEN_DOCUMENT
                        // 结果通过 handleFileChooserResult 回传
                        (context as AppCompatActivity).startActivityForResult(
                            intent, 
                            BOTTOM_DIALOG_FILE_CHOOSER_REQUEST
                        )
                    }
                    return true
                }
            })
            .setWebViewClient(object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                    // Records the main page URL before the super call. The JSInterface methods
                    // compare this value with the dialog URL.
                    pageUrl = url
                    super.onPageStarted(view, url, favicon)
                }

                // Returns false (the WebView loads the URL itself) only for an empty URL, a URL
                // containing "http" anywhere, or a single-segment tm-action URL. Every other URL
                // is consumed: about:blank is blocked, tm-action URLs are parsed, and other
                // schemes go to ACTION_VIEW.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Any exception here, including ActivityNotFoundException from startActivity
                    // or the NPE that the !! raises on a null URL, ends in the catch and returns
                    // true.
                    try {
                        if (request.url?.toString()?.isNotEmpty()!!) {
                            if (!request.url.toString().lowercase(Locale.getDefault()).contains("http")) {
                                if (!request.url.toString().lowercase(Locale.getDefault()).contains("about:blank")) {
                                    if (request.url.toString().contains("tm-action")) {
                                        val actionUrl: String = request.url.toString()
                                        val rulesAction =
                                            actionUrl.split("::".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                        // With no "::" at all there is no action type to read, so
                                        // the URL goes back to the WebView.
                                        if (rulesAction.size == 1) {
                                            return false
                                        }
                                        // Segment positions are fixed: index 1 is the action type,
                                        // index 2 the target, and indexes 3 and 4 are filled only
                                        // when present.
                                        val actionPrefix = rulesAction[0]
                                        val actionType = rulesAction[1]
                                        var url: String? = null
                                        if (rulesAction.size > 2) {
                                            url = rulesAction[2]
                                        }
                                        var packagename: String? = null
                                        if (rulesAction.size > 3) {
                                            packagename = rulesAction[3]
                                        }
                                        var activityName: String? = null
                                        if (rulesAction.size > 4) {
                                            activityName = rulesAction[4]
                                        }

                                        if ("openUrl" == actionType && url != null) {
                                            // Trims characters at or below space from both ends.
                                            // For "  x " start moves to 2 and end to 2, giving
                                            // "x". For an all-blank "  " the loop exits with start
                                            // 1 and end 0, giving an empty string.
                                            var start = 0
                                            var end: Int = url.length - 1
                                            var startFlag = false
                                            var endFlag = false
                                            while (start <= end) {
                                                val startIndex = if (startFlag == false) start else end
                                                val endIndex = if (startFlag == false) end else start
                                                if (startFlag == false) {
                                                    val isBlankChar = url.get(startIndex) <= ' '
                                                    if (isBlankChar == false) {
                                                        startFlag = true
                                                    } else {
                                                        start++
                                                    }
                                                }
                                                if (endFlag == false) {
                                                    val isBlankChar = url.get(endIndex) <= ' '
                                                    if (isBlankChar == false) {
                                                        endFlag = true
                                                    } else {
                                                        end--
                                                    }
                                                }
                                                if (startFlag == true && endFlag == true) {
                                                    break
                                                }
                                            }

                                            // trimmedUrl only decides whether the target is empty.
                                            // The intent below is built from the untrimmed url.
                                            val trimmedUrl = url.subSequence(start, end+1).toString()
                                            // A blank openUrl target is consumed without launching
                                            // anything.
                                            if (trimmedUrl.isEmpty()) {
                                                return true
                                            }

                                            val uri = Uri.parse(url)
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                            intent.setData(uri)
                                            // If no app handles the URI, the exception is caught
                                            // by the outer catch, which returns true.
                                            context.startActivity(intent)
                                            // After launching, the return value is whatever the
                                            // AgentWeb base implementation returns for this
                                            // request.
                                            return super.shouldOverrideUrlLoading(view, request)
                                        }
                                        // Action types other than openUrl, and openUrl without a
                                        // target, are consumed and ignored.
                                        return true
                                    } else {
                                        // A non-http, non-tm-action URL (a custom scheme, for
                                        // example) is handed to the system. The page does not
                                        // navigate.
                                        val data = Intent()
                                        data.setAction(Intent.ACTION_VIEW)
                                        data.setData(request.url)
                                        context.startActivity(data)
                                    }
                                    return true
                                }
                                return true
                            }
                        }
                    } catch (e: Exception) {
                        // 无应用可处理的非 http 链接：已拦截，不交给 WebView 加载
                        return true
                    }
                    // Reached for an empty URL or one containing "http": the WebView loads it
                    // normally.
                    return false
                }
            })
            .createAgentWeb()
            .ready()
            .go(url)
        
        // 配置AgentWeb的选项
        agentWeb.webCreator?.webView?.apply {
            // 设置 overScrollMode
            overScrollMode = View.OVER_SCROLL_NEVER
            
            // 配置 WebSettings
            val webSettings = settings
            
            // 启用 JavaScript
            webSettings.javaScriptEnabled = true
            
            // 启用 DOM 存储
            webSettings.domStorageEnabled = true
            
            // 启用缓存（使用默认缓存策略）
            webSettings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            
            // 允许访问文件
            webSettings.allowFileAccess = true
            
            // 禁用自动填充
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Excludes the WebView from Android autofill on API 26 and above.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            
            // 设置保存密码和表单数据
            webSettings.savePassword = false
            // Together with savePassword, this stops the WebView from keeping form entries.
            webSettings.saveFormData = false
            
            // 启用 JavaScript 打开窗口
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            
            // 允许从文件 URL 加载资源
            webSettings.allowUniversalAccessFromFileURLs = true
            
            // 设置文本缩放大小
            webSettings.textZoom = 100
            
            // 设置混合内容模式（不允许 HTTPS 页面加载 HTTP 资源）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // HTTPS pages cannot load HTTP subresources on API 21 and above.
                webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            
            // 允许第三方 Cookie
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Applies only to this WebView instance. Pages can then use cookies set by other
                // sites in embedded requests.
                CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb.webCreator?.webView, true)
            }
            
            // 设置宽视图端口
            webSettings.useWideViewPort = true
            
            // 设置加载模式
            webSettings.loadWithOverviewMode = true
            
            // 启用缩放支持
            webSettings.setSupportZoom(true)
            
            // 显示缩放控件
            webSettings.builtInZoomControls = true
            
            // 不显示缩放按钮
            webSettings.displayZoomControls = false
        }
        
        // 添加 JavaScript 接口
        agentWeb.jsInterfaceHolder?.addJavaObject("AndroidJS", JSInterface())
        
        // 添加背景遮罩和WebView容器
        addView(overlayView)
        // The order matters: the overlay is child 0 and the container is child 1. show() and
        // dismiss() find the panel with getChildAt(1).
        addView(webViewContainer)
        
        // 初始状态：WebView在屏幕底部外
        val containerHeight = webViewContainer.layoutParams.height
        // The offset equals the pixel height requested above, so the panel starts exactly one
        // panel-height below its resting spot and slides up by that amount.
        webViewContainer.translationY = containerHeight.toFloat()
        // 背景遮罩初始透明
        alpha = 0f
    }
    
    /**
     * The overlay fade and the panel slide both run for 300 ms with the same interpolator, so they
     * finish together.
     */
    fun show() {
        if (isShowing) return
        // Set before animating so that a second call during the animation returns immediately.
        isShowing = true
        
        // 从底部升起动画
        animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
        
        // WebView从底部升起
        getChildAt(1).animate()
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }
    
    /**
     * Checks are ordered: a hidden dialog and an open file chooser both return without changing
     * state, so the caller gets no feedback that dismissal was skipped.
     */
    fun dismiss() {
        if (!isShowing) return
        
        // 如果文件选择器正在激活，不要关闭弹窗
        if (isFileChooserActive) {
            // isShowing stays true here, so a later dismiss() or forceDismiss() can still close
            // the dialog.
            return
        }
        
        isShowing = false
        
        // 向底部降落动画
        val webViewContainer = getChildAt(1) // WebView容器
        // Slides down by the measured height, which mirrors the starting offset used before
        // show().
        webViewContainer.animate()
            .translationY(webViewContainer.height.toFloat())
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
        
        // 背景遮罩淡出
        animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Runs only after the 300 ms fade ends. Removing the view then triggers
                // onDetachedFromWindow, which destroys the WebView.
                dismissDialog(this@BottomWebDialog)
            }
            .start()
    }

    /**
     * 移除弹窗并触发 onDismiss 回调
     */
    private fun dismissDialog(dialog: BottomWebDialog) {
        // If the view has no ViewGroup parent, removal is skipped but onDismiss still runs.
        val parentView = dialog.parent as? ViewGroup
        parentView?.removeView(dialog)
        dialog.onDismiss()
    }
    
    /**
     * 强制关闭弹窗（用于文件选择器关闭后）
     */
    fun forceDismiss() {
        // Clears only the flag. fileUploadCallback is kept, and dismiss() still returns early if
        // the dialog is not showing.
        isFileChooserActive = false
        dismiss()
    }
    
    /**
     * 处理文件选择结果
     * @param resultCode 结果码
     * @param data 返回的Intent数据
     */
    fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        // When no callback is pending, only the flag is reset.
        if (fileUploadCallback != null) {
            // Only the single data URI is read. A cancelled picker or a result with no URI answers
            // null, which tells the WebView the selection was cancelled.
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                fileUploadCallback?.onReceiveValue(arrayOf(uri))
            } else {
                fileUploadCallback?.onReceiveValue(null)
            }
            // Each callback is answered at most once through this method because it is cleared
            // straight after use.
            fileUploadCallback = null
        }
        
        // 文件选择完成，重置标志
        isFileChooserActive = false
    }
    
    /**
     * Runs on any detach, whether through dismissDialog or when the host removes the view some
     * other way.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 销毁 WebView
        agentWeb.webLifeCycle?.onDestroy()
    }
    
    /**
     * JavaScript 接口类
     */
    inner class JSInterface {
        /**
         * Methods marked with this annotation are called by the WebView on a background thread.
         * That is why pageUrl is volatile and why finishActivity posts to the view.
         */
        @JavascriptInterface
        fun saveClientData(key: String?, value: String?) {
            // Writes only when the current page shares the dialog's origin. An empty key is
            // ignored, and a null value is stored as an empty string.
            if (key.isNullOrEmpty() || !isOwnOrigin(pageUrl)) return
            val safeValue = value ?: ""
            MMKVUtils.putString(key, safeValue)
            SentryUtils.syncFromClientData(key, safeValue)
            // Saving the KC_STYLE key also calls ThemeColors.refresh().
            if (key == MMKVUtils.KC_STYLE) {
                ThemeColors.refresh()
            }
        }
        
        @JavascriptInterface
        fun getClientData(key: String?): String {
            // Returns the stored string for the key, or an empty string when the key is empty or
            // has nothing stored.
            if (key.isNullOrEmpty()) return ""
            return MMKVUtils.getString(key, "")
        }
        
        @JavascriptInterface
        fun getSchemeInfo(): String {
            return MMKVUtils.getString(MMKVUtils.SCHEME_INFO, "")
        }
        
        @JavascriptInterface
        fun getSchemeInfoAll(): String {
            var schemeInfo = ""
            // Reading and clearing happen under one lock on this interface instance, so two
            // concurrent calls through it cannot both receive the same non-empty value.
            synchronized(this) {
                schemeInfo = MMKVUtils.getString(MMKVUtils.SCHEME_INFO_WEB, "")
                if (!StringUtils.isEmpty(schemeInfo)) {
                    // Cleared only when non-empty, so the value is returned once and later calls
                    // get an empty string.
                    MMKVUtils.putString(MMKVUtils.SCHEME_INFO_WEB, "")
                }
            }
            return schemeInfo
        }
        
        @JavascriptInterface
        fun finishActivity() {
            // 关闭弹窗而不是活动
            post {
                // dismiss() touches views and animations, so it is posted to the UI thread. It is
                // still blocked while a file chooser is open.
                dismiss()
            }
        }
        
        @JavascriptInterface
        fun isAppInstalled(name: String): Boolean {
            if (name.length > 0) {
                // An empty name returns false without querying the package manager.
                return AppUtils.isAppInstalled(name)
            }
            return false
        }
        
        @JavascriptInterface
        fun callPay(url: String) {
            // Any scheme is accepted once the page origin matches. A launch failure is only
            // printed, so the page gets no signal.
            if (url.length > 0 && isOwnOrigin(pageUrl)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        @JavascriptInterface
        fun clearInfo(key: String?) {
            if (key.isNullOrEmpty()) return
            // Goes through saveClientData, so the same origin check applies and the key is left
            // holding an empty string.
            saveClientData(key, "")
        }
        
        @JavascriptInterface
        fun openGooglePlay(packageName: String) {
            try {
                if (packageName.isEmpty()) {
                    return
                }

                // Targets the Play Store app package directly. If it is missing, startActivity
                // throws and the catch falls back to the web URL.
                val playIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                playIntent.setPackage("com.android.vending")
                context.startActivity(playIntent)

            } catch (e: Exception) {
                val browserUrl = "https://play.google.com/store/apps/details?id=$packageName"
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl))
                // This launch is outside any try, so a failure here reaches the JavaScript caller.
                context.startActivity(fallbackIntent)
            }
        }
    }
    
    /**
     * 应用底部边衬区，用导航栏高度作为底部边距
     */
    private fun applyBottomInset(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // 获取底部导航栏insets
        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        // For example, a 126 px navigation bar gives a bottom margin of 126. A bar of zero gives
        // 0.
        val bottomInset = navigationBars.bottom
        
        // 设置 bottomMargin 来避开底部导航栏
        val params = view.layoutParams as FrameLayout.LayoutParams
        val newBottomMargin = if (bottomInset > 0) bottomInset else 0
        params.bottomMargin = newBottomMargin
        // Reassigning layoutParams requests a new layout so that the margin takes effect.
        view.layoutParams = params
        
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
    
    /**
     * 透传insets，让内容延伸到底部系统栏（Android 15 edge-to-edge场景）
     */
    private fun passThroughInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // 不做任何处理，让内容自然延伸到底部系统栏
        return insets
    }

    /**
     * 获取导航栏高度
     */
    private fun getNavigationBarHeight(): Int {
        // Tries three sources in order and returns the first positive value. It falls back to 0
        // when all three give nothing and on any exception.
        return try {
            val window = context.window
            val decorView = window.decorView
            
            // 方式1：通过WindowInsets获取
            val windowInsets = ViewCompat.getRootWindowInsets(decorView)
            // Root insets can be null when the decor view is not yet attached, in which case the
            // next source is tried.
            if (windowInsets != null) {
                val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                if (navBarInsets.bottom > 0) {
                    return navBarInsets.bottom
                }
            }
            
            // 方式2：通过BarUtils获取
            val barHeight = BarUtils.getNavBarHeight()
            if (barHeight > 0) {
                return barHeight
            }
            
            // 方式3：通过系统资源获取导航栏高度
            val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the framework has no such dimension.
            val resourceHeight = if (resourceId > 0) {
                context.resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
            
            return resourceHeight
            
        } catch (e: Exception) {
            // 异常情况下返回0
            0
        }
    }
    
    /**
     * 检查设备是否有导航栏
     */
    private fun hasNavigationBar(): Boolean {
        // Returns true as soon as any one of four checks reports a bar, so one positive signal is
        // enough.
        return try {
            val window = context.window
            val decorView = window.decorView
            
            // 方式1：通过WindowInsets检查
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val windowInsets = ViewCompat.getRootWindowInsets(decorView)
                if (windowInsets != null) {
                    val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    if (navBarInsets.bottom > 0) {
                        return true
                    }
                }
            }
            
            // 方式2：检测屏幕高度与可用高度之差
            val displayMetrics = context.resources.displayMetrics
            val screenHeight = displayMetrics.heightPixels
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val rect = Rect()
                decorView.getWindowVisibleDisplayFrame(rect)
                val statusBarHeight = rect.top
                val contentHeight = rect.bottom - statusBarHeight
                
                // 如果内容高度小于屏幕高度，说明有导航栏
                if (screenHeight - contentHeight > 50) {
                    return true
                }
            }
            
            // 方式3：检测系统是否配置显示导航栏
            val resources = context.resources
            val navBarResId = resources.getIdentifier("config_showNavigationBar", "bool", "android")
            // The boolean is read only when the framework resource exists.
            if (navBarResId > 0 && resources.getBoolean(navBarResId)) {
                return true
            }
            
            // 方式4：检查是否有物理按键（无虚拟导航键）
            val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
            val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            val hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
            
            // 如果没有物理菜单键、返回键和Home键，说明使用虚拟导航栏
            if (!hasMenuKey && !hasBackKey && !hasHomeKey) {
                // A device with no hardware menu, back or home key is treated as having on-screen
                // navigation.
                return true
            }
            
            false
            
        } catch (e: Exception) {
            // 异常时根据 BarUtils 获取的导航栏高度判断
            BarUtils.getNavBarHeight() > 0
        }
    }
    
    /**
     * 检测是否处于沉浸式模式
     */
    private fun isInFullScreenMode(): Boolean {
        // For the X5GameWebViewActivity host, the answer is that activity's fullScreen field, read
        // by reflection. Other hosts are checked by their system UI flags.
        return try {
            val context = this.context
            if (context is com.ic.app.X5GameWebViewActivity) {
                // 使用反射获取fullScreen字段
                val field = com.ic.app.X5GameWebViewActivity::class.java.getDeclaredField("fullScreen")
                field.isAccessible = true
                field.getBoolean(context)
            } else {
                // 对于其他Activity，检查系统UI标志
                val decorView = context.window.decorView
                // Either the fullscreen flag or the hide-navigation flag alone counts as
                // immersive.
                val uiOptions = decorView.systemUiVisibility
                
                // 检查是否处于沉浸式模式（隐藏导航栏和状态栏）
                (uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ||
                (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
            }
        } catch (e: Exception) {
            // 如果无法获取，检查窗口标志
            try {
                // Used when the first approach throws (for example, a missing field). It checks
                // the window's FLAG_FULLSCREEN and falls back to false on a second failure.
                val flags = context.window.attributes.flags
                (flags and android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
            } catch (_: Exception) {
                false
            }
        }
    }
}
