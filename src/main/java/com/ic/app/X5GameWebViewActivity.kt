/*
 * Hosts a third-party game page in a pooled X5 WebView inside a view tree built in code. The root
 * FrameLayout holds a vertical LinearLayout with a thin progress bar and a weighted placeholder
 * that receives the WebView. Above that sit either a floating drawer or a draggable lobby button,
 * a loading overlay, and on demand a Compose notice dialog or a bottom web dialog. onCreate reads
 * the url, orientation and platformCode extras, then runs setupUI before initWebView, because the
 * WebView is attached by child index. Flags shared by the back key, orientation and lifecycle
 * handlers record which overlay is open. onDestroy dismisses overlays, releases helpers and
 * returns the WebView to the pool.
 */
package com.ic.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.app.ui.BottomWebDialog
import com.ic.app.ui.FloatingDrawer
import com.ic.app.ui.theme.LitianTheme
import com.ic.c8557.com_97a.update.DarkNoticeDialog
import com.ic.c8557.com_97a.update.NoticeDialog
import com.ic.c8557.com_97a.update.NoticeDialogStyle
import com.ic.c8557.com_97a.utils.LoadingManager
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.ic.c8557.com_97a.utils.Utils
import com.ic.c8557.com_97a.utils.WhiteFlashOverlayManager
import com.ic.c8557.com_97a.web.GameLoadMonitor
import com.ic.c8557.com_97a.web.WebViewPool
import com.ic.c8557.com_97a.web.X5WebViewClient
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

import io.sentry.SentryLevel

import kotlin.math.max

/**
 * X5 WebView游戏活动
 * 基于腾讯X5内核的WebView游戏组件，用于展示第三方游戏平台
 */
class X5GameWebViewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "X5GameWebViewActivity"
        /**
         * Checked first in onActivityResult, ahead of
         * BottomWebDialog.BOTTOM_DIALOG_FILE_CHOOSER_REQUEST in an if/else-if chain. If the two
         * codes were ever equal, results meant for the bottom dialog would go to
         * fileUploadCallback instead.
         */
        private const val FILECHOOSER_RESULTCODE = 1 // 文件选择请求码
        /**
         * Matched in onRequestPermissionsResult to answer pendingPermissionRequest; other request
         * codes are ignored there.
         */
        private const val REQUEST_CAMERA_PERMISSION = 1002 // 相机权限请求码

        // 旋转方向常量
        const val ORIENTATION_PORTRAIT = "portrait" // 竖屏
        const val ORIENTATION_LANDSCAPE = "landscape" // 横屏
        /**
         * These strings are compared with the "orientation" extra in setScreenOrientation. AUTO is
         * also the fallback when the extra is absent, and it maps to SCREEN_ORIENTATION_SENSOR.
         */
        const val ORIENTATION_AUTO = "auto" // 自动旋转
    }

    // UI组件
    private lateinit var rootView: FrameLayout // 根视图
    /**
     * Assigned in setupUI. onPageFinished touches it, so setupUI must run before any page
     * callback.
     */
    private lateinit var progressBar: ProgressBar // 加载进度条

    // WebView组件
    private var webView: WebView? = null
    /**
     * Set only after onCreate has rejected a null or empty extra, so later code can rely on it
     * being non-empty.
     */
    private var webUrl = "" // 要加载的URL
    private var orientationMode = ORIENTATION_AUTO // 旋转方向模式
    /**
     * Used both as a GameLoadMonitor tag and as the platformCode query parameter of the recharge
     * page; an empty string is passed through unchanged.
     */
    private var platformCode = "" // 平台代码
    /**
     * Starts true and is cleared by initWebView once it acquires a WebView from the pool; onCreate
     * only calls loadUrl while this is false.
     */
    private var isPreLoad: Boolean = true

    // 优化工具
    private var loadingManager: LoadingManager? = null // 加载管理器，统一控制 Loading 显示
    /**
     * Created in initWebView and fed progress and JS console errors. It is paused and resumed with
     * the activity, then released and nulled in onDestroy.
     */
    private var loadMonitor: GameLoadMonitor? = null // 游戏加载监控器
    /**
     * Captures a snapshot in onPause and shows it as an overlay in onResume; released in
     * onDestroy.
     */
    private var antiWhiteFlash: WhiteFlashOverlayManager? = null // 白闪屏快照管理器

    // 用于处理文件上传的回调
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The reference and the flag below are checked together by the back key, onPause and
     * onDestroy; onBottomDialogDismissed clears both.
     */
    private var bottomWebDialog: BottomWebDialog? = null
    /**
     * While true, setScreenOrientation and onConfigurationChanged force portrait regardless of
     * orientationMode.
     */
    private var isBottomWebDialogShowing = false
    /**
     * At most one notice view is held. Showing a new one removes the old one from rootView first,
     * and closeDialog or the back key drop the reference.
     */
    private var noticeDialogView: ComposeView? = null
    private var isNoticeDialogShowing = false

    // 大厅按钮相关
    private var lobbyButton: LinearLayout? = null // 大厅按钮
    /**
     * Read from MMKV in onCreate, with "Home" as the fallback. onDestroy removes the key, so a
     * later launch falls back again unless it is stored anew.
     */
    private var gameButtonText = ""

    // 拖动相关
    private var lastTouchX = 0f // 上一次触摸X坐标
    /**
     * Raw screen coordinates of the last processed touch, used by onLobbyTouch to compute movement
     * deltas.
     */
    private var lastTouchY = 0f // 上一次触摸Y坐标
    /**
     * Reset on each ACTION_DOWN. It decides in ACTION_UP whether the gesture was a tap, which
     * finishes the activity, or a drag.
     */
    private var isDragging = false // 是否正在拖动

    // 全屏模式
    private var fullScreen = false // 是否全屏

    // 自定义全屏视图
    private var customFullscreenView: View? = null // 自定义全屏视图
    /**
     * hideCustomFullscreen acts only when this is true and customFullscreenView is non-null, and
     * it resets both.
     */
    private var isInCustomFullscreen = false // 是否处于自定义全屏模式

    // 存储待处理的权限请求
    private var pendingPermissionRequest: PermissionRequest? = null // 待处理的权限请求

    /**
     * 活动创建时的初始化操作
     * 包括主题设置、窗口配置、UI初始化和WebView配置
     *
     * @param savedInstanceState 保存的实例状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android 15兼容性处理：确保全屏模式正确设置
        // 在 onCreate 中尽早调用，避免内容渲染跑到状态栏下方
        fullScreen = resources.getBoolean(R.bool.fullScreen) // 获取全屏配置
        // Window flags are set before super.onCreate and before any content view, so the first
        // layout pass already uses the chosen system-bar handling.
        if (fullScreen) {
            enableImmersiveMode() // 启用沉浸式模式
        } else {
            // From API 35 the window draws behind the system bars. setupUI installs the insets
            // listener for exactly this case or fullScreen, so the content still gets padded.
            // Below 35 the window fits the system bars itself and only the status bar color is
            // set.
            if (Build.VERSION.SDK_INT >= 35) {
                // API 35+: 确保 decorFitsSystemWindows=false
                WindowCompat.setDecorFitsSystemWindows(window, false)
            } else {
                // Android 15以前：确保 decorFitsSystemWindows=true
                WindowCompat.setDecorFitsSystemWindows(window, true)
                // 设置状态栏颜色为主题主色
                window.statusBarColor = ThemeColors.primary()
            }
        }
        // super.onCreate runs after the window setup above but before any use of the intent or
        // views.
        super.onCreate(savedInstanceState) // 调用父类初始化方法

        // 从Intent中获取URL、方向模式和平台代码
        val url = intent.getStringExtra("url")
        // A missing or empty url ends the activity before any view, WebView or monitor is created.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        webUrl = url
        // Values other than the three ORIENTATION_* constants are stored as-is and later match no
        // branch in setScreenOrientation.
        orientationMode = intent.getStringExtra("orientation") ?: ORIENTATION_AUTO // 获取方向模式
        platformCode = intent.getStringExtra("platformCode") ?: "" // 获取平台代码

        // Must be read before setupUI, because createDraggableLobbyButton copies it into the
        // button label.
        gameButtonText = MMKVUtils.getString("game_button_text", "Home") // 从MMKV获取游戏按钮文本

        // setupUI has to come first. initWebView reaches the placeholder as child 1 of the
        // LinearLayout at rootView index 0, and both casts would fail on any other view order.
        setupUI() // 初始化UI组件
        // If orientationMode forces an orientation different from the current one, the request may
        // cause a configuration change right at start-up.
        setScreenOrientation() // 设置屏幕方向

        // 初始化 WebView 并对失败情况进行兜底，避免后续对空引用的使用
        if (!initWebView()) {
            // initWebView has already shown a toast and called finish, so nothing else is set up
            // here.
            return
        }

        // 初始化白闪屏快照管理器
        antiWhiteFlash = WhiteFlashOverlayManager(this, rootView)

        // 显示 Loading（WebView 预加载时也显示，避免白屏待机）
        showLoading()

        // 检查WebView是否为全新的，避免重复加载
        if (!isPreLoad) {
            // 启动加载监控
            loadMonitor?.beginLoad(webUrl, webView?.isX5Core == true)
            // beginLoad is called before loadUrl so the monitor has its start point before the
            // first onProgressChanged. Because webView is always null before initWebView in
            // onCreate, a successful initWebView always clears isPreLoad, and this block always
            // runs.
            webView?.loadUrl(webUrl) // 加载URL
        }

        SentryUtils.sanitizeUrl(url)

        // 使用主题主色绘制启动背景，避免启动时透出黑色
        window.setBackgroundDrawable(
            ThemeColors.primaryDrawable(),
        )
    }

    /**
     * 初始化UI组件
     * 设置沉浸式状态栏、创建进度条和设置内容视图
     */
    private fun setupUI() {

        // 创建根视图 FrameLayout
        rootView = FrameLayout(this)

        // 创建 LinearLayout 作为内容容器 (作为 rootView 的第一个子视图)
        val contentView = LinearLayout(this).apply {
            // Vertical stacking puts the 6 px progress bar above the placeholder, which takes the
            // remaining height.
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        // The same condition under which onCreate or enableImmersiveMode turned off decor fitting.
        // In every other case the window already insets the content and no padding is added.
        if (fullScreen || Build.VERSION.SDK_INT >= 35) {
            // 应用 WindowInsets：按系统栏与输入法的较大者设置内边距
            ViewCompat.setOnApplyWindowInsetsListener(contentView, WebViewCallbacks(this))
        }

        // 创建进度条并添加到内容视图中（使用水平样式）
        progressBar =
            ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The height is a raw 6 pixels, not converted with dpToPx, so it looks thinner on
                // denser screens.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    6, // 6px 高度
                )
                visibility = View.GONE // 初始状态隐藏
            }
        // A height of 0 with weight 1.0 makes this frame fill whatever height the progress bar
        // leaves. initWebView adds the WebView here with MATCH_PARENT.
        val placeholderView = FrameLayout(this).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f,
                )
        }

        // The insertion order fixes the indexes: 0 is the progress bar and 1 is the placeholder
        // that initWebView casts to FrameLayout.
        contentView.addView(progressBar)
        contentView.addView(placeholderView)


        // 将内容视图添加到根视图中
        rootView.addView(contentView)

        // 根据参数决定：使用悬浮菜单(fromK=true)还是可拖动按钮(fromK=false)
        if (App.fromK) {
            // 创建悬浮菜单：支持展开/收起
            createFloatingDrawer()
        } else {
            // 创建可拖动的大厅按钮（在内容视图之上）
            createDraggableLobbyButton()
        }

        // 初始化 Loading 管理器
        loadingManager = LoadingManager(this).apply {
            // Initialized with rootView after the content and lobby controls have been added.
            // showLoading and hideLoading do nothing until this runs.
            initialize(rootView)
        }

        // 设置内容视图为根视图
        setContentView(rootView)
    }

    /**
     * 应用 WindowInsets：按系统栏与输入法的较大者设置内边距
     */
    fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Takes the larger bottom inset of the system bars and the keyboard. With a 48 px
        // navigation bar and an 800 px keyboard the bottom padding is 800; once the keyboard
        // closes, its bottom inset is 0 and the padding returns to 48.
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        // In full screen below API 30 the system-bar insets are ignored, so only the keyboard can
        // add padding, and only at the bottom.
        val systemBars = if (fullScreen && Build.VERSION.SDK_INT < 30) {
            Insets.NONE
        } else {
            insets.getInsets(WindowInsetsCompat.Type.systemBars())
        }
        val bottom = max(systemBars.bottom, imeInsets.bottom)
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    /**
     * 配置WebView设置
     * 设置JavaScript支持、缓存策略、内容访问权限等
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebViewSettings() {
        // Runs only after initWebView has attached the WebView; if webView is null the whole block
        // is skipped.
        webView?.settings?.apply {
            // 启用核心功能
            javaScriptEnabled = true // 启用JavaScript
            setSupportZoom(true) // 支持缩放
            builtInZoomControls = true // 使用内置缩放控件
            displayZoomControls = false // 不显示缩放控件
            savePassword = false // 不保存密码

            // 优化缓存策略
            cacheMode = WebSettings.LOAD_DEFAULT // 使用默认缓存策略

            // 设置混合内容策略：
            // 当 URL 是 http:// 而本地资源或静态资源是 https:// 时可能发生混合内容，
            // Android 上默认是 MIXED_CONTENT_NEVER_ALLOW，可能导致导航或资源被阻止。
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW // 允许混合内容

            // 优化性能
            textZoom = 100 // 设置文字缩放比例100%
            databaseEnabled = true // 启用数据库
            setLoadsImagesAutomatically(true) // 自动加载图片
            setSupportMultipleWindows(false) // 不支持多窗口

            // 安全设置
            blockNetworkImage = false // 不阻止网络图片
            allowFileAccess = true // 允许文件访问
            javaScriptCanOpenWindowsAutomatically = true // JS可以自动打开窗口

            // 移动端优化
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL // 使用正常布局算法
            loadWithOverviewMode = true // 以概览模式加载
            useWideViewPort = true // 使用宽视图端口

            // 确保 sessionStorage localStorage 等功能正常
            domStorageEnabled = true // 启用DOM存储
            databaseEnabled = true // 启用数据库
            defaultTextEncodingName = "utf-8" // 默认文本编码为UTF-8

            // 启用地理位置
            setGeolocationEnabled(true) // 启用地理位置

            // 启用媒体播放
            try {
                // A failure here is only logged, so the remaining settings are still applied.
                setMediaPlaybackRequiresUserGesture(false)
            } catch (e: Exception) {
                Log.w(TAG, "设置媒体播放策略失败", e)
            }

            // 应用缓存
            setAppCacheEnabled(true) // 启用应用缓存
            // 50L * 1024 * 1024 is 52,428,800 bytes. The path and size calls are guarded together,
            // so a failure in the path call also skips the size call.
            try {
                setAppCachePath(applicationContext.cacheDir.absolutePath) // 设置应用缓存路径
                setAppCacheMaxSize(50L * 1024 * 1024) // 50MB，设置应用缓存最大大小
            } catch (e: Exception) {
                Log.w(TAG, "设置应用缓存失败", e)
            }
        }

        try {
            // An exception whose message contains "webview" in any case is logged and swallowed.
            // Any other exception, including one with a null message, is rethrown to the caller.
            webView?.overScrollMode = View.OVER_SCROLL_NEVER
        } catch (e: Exception) {
            // 只静默与 WebView 相关的异常，其他异常不吞
            if (e.message?.contains("webview", ignoreCase = true) == true) {
                Log.w(TAG, "WebView overScrollMode error", e)
            } else {
                throw e
            }
        }
    }


    /**
     * 创建下载监听器
     * 图片类型按 Base64 保存到相册，其他类型交给浏览器打开
     *
     * @return DownloadListener 下载监听器实例
     */
    private fun createDownloadListener(): DownloadListener {
        // Each call builds a new WebViewCallbacks around this activity. The same type also serves
        // as the window-insets listener in setupUI.
        return WebViewCallbacks(this)
    }

    @Suppress("UNUSED_PARAMETER")
    fun downloadFile(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // For image MIME types the url itself is treated as a Base64 payload and decoded to a
        // bitmap. A null bitmap shows the failure toast and stops.
        if (mimetype?.contains("image") == true) {
            val bitmap = Utils.base64ToBitmap(url!!)
            if (bitmap == null) {
                ToastUtils.showShort(getString(R.string.download_failed))
                return
            }
            // The file name is "qrcode_" followed by the current epoch milliseconds, so repeated
            // saves get distinct names.
            val result = Utils.saveImageToGallery(this, bitmap, "qrcode_${System.currentTimeMillis()}.jpg")
            // Success is judged only by whether the string form of the returned value is
            // non-empty.
            if (result.toString().isNotEmpty()) {
                ToastUtils.showShort(getString(R.string.download_success))
            } else {
                ToastUtils.showShort(getString(R.string.download_failed))
            }
        } else {
            // Any other type is handed to an external app through a BROWSABLE view intent. A null
            // url leaves the intent data null.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = url?.let { Uri.parse(it) }
            try {
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // 无应用可打开（如 blob: 链接或空 URL）
                ToastUtils.showShort(getString(R.string.download_failed))
            }
        }
    }

    /**
     * 启用沉浸式全屏模式
     * 隐藏状态栏和导航栏，并允许内容延伸到这些区域
     */
    fun enableImmersiveMode() {
        // On API 30 and above, the compat controller hides both bars, and a swipe shows them only
        // for a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat(window, window.decorView).run {
                this.hide(WindowInsetsCompat.Type.systemBars())
                this.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
        } else {
            // Before API 30 the same effect comes from OR-ing the legacy flags into the existing
            // visibility. IMMERSIVE_STICKY keeps the bars hidden again after a swipe. Both
            // branches end with decor fitting turned off, which is why setupUI pads the content
            // when fullScreen is set.
            val decorView = window.decorView
            var uiOptions = decorView.systemUiVisibility
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            uiOptions = uiOptions or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
    }

    /**
     * 创建浮动抽屉菜单
     * 支持展开/收起功能，点击后展开显示菜单项
     */
    private fun createFloatingDrawer() {
        // The wallet and home actions are WebActivitySupplier objects that wrap this activity with
        // a number; closing does nothing.
        val floatingDrawer = FloatingDrawer(
            context = this,
            onWalletCallback = WebActivitySupplier(this, 2),
            onHomeCallback = WebActivitySupplier(this, 1),
            closeCallback = {},
        )

        // 创建 FrameLayout.LayoutParams
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = dpToPx(16)
            // On API 35 and above the window draws under the status bar, so its height is added.
            // At density 3.0, 16 dp is 48 px; with a 72 px status bar the top margin is 120 px.
            topMargin = if (Build.VERSION.SDK_INT >= 35) {
                val insets = BarUtils.getStatusBarHeight()
                dpToPx(16) + insets
            } else {
                dpToPx(16)
            }
        }

        // 添加到 rootView
        rootView.addView(floatingDrawer, params)
    }


    /**
     * 创建可拖动的大厅按钮
     * 用户可以通过拖动调整按钮位置，点击时返回大厅
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createDraggableLobbyButton() {
        // 创建按钮容器
        lobbyButton = LinearLayout(this).apply {
            // The children are stacked vertically and centred: the home icon on top, the label
            // below.
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = resources.getDrawable(R.drawable.lobby_button_bg, null)
        }

        // 创建图标 ImageView
        val iconView = ImageView(this).apply {
            setImageResource(R.mipmap.home) // 设置按钮图标
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }


        // 创建文字 TextView
        val textView = TextView(this).apply {
            // Text comes from the MMKV value read in onCreate.
            text = gameButtonText
            setTextColor(android.graphics.Color.WHITE) // 设置文字颜色为白色
            textSize = 10f // 设置文字大小
            gravity = Gravity.CENTER // 设置对齐
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dpToPx(1) // 设置顶部边距
            }
        }

        // 组装按钮
        lobbyButton?.addView(iconView)
        lobbyButton?.addView(textView)

        // 设置按钮大小和位置 - 放在左上角
        val size = dpToPx(55)
        // A 55 dp square; at density 2.75 that is 151 px after dpToPx truncates 151.25.
        val params = FrameLayout.LayoutParams(size, size).apply {
            // In full screen the bars are hidden, so no status-bar height is added. Below API 35
            // the window already fits the status bar, so only the API 35+ branch adds it.
            if (fullScreen) {
                leftMargin = dpToPx(16) // 水平边距
                topMargin = dpToPx(16) // 垂直边距
            } else {
                if (Build.VERSION.SDK_INT >= 35) {
                    val insets = BarUtils.getStatusBarHeight()
                    leftMargin = dpToPx(16) // 水平边距
                    topMargin = dpToPx(16) + insets // 垂直边距
                } else {
                    leftMargin = dpToPx(16)
                    topMargin = dpToPx(16)
                }
            }
        }

        // 设置拖动功能
        lobbyButton?.setOnTouchListener { v, event -> onLobbyTouch(v, event) }

        // 添加到根视图
        rootView.addView(lobbyButton, params)
    }

    /**
     * 将dp值转换为px值
     *
     * @param dp 要转换的dp值
     * @return 转换后的px值
     */
    private fun dpToPx(dp: Int): Int {
        // The result is truncated, not rounded. For example, 1 dp at density 2.75 gives 2.75,
        // which becomes 2 px.
        val displayMetrics = resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            displayMetrics,
        ).toInt()
    }

    /**
     * 大厅按钮点击事件处理
     * 点击时关闭当前Activity，返回主界面
     */
    private fun onLobbyButtonClick() {
        // Also reached from leaveFromNotice and from a tap detected in onLobbyTouch, because the
        // touch listener consumes every event and no click listener is set.
        finish()
    }

    /**
     * 读取当前弹框风格配置
     */
    private fun getKcStyle(): String = MMKVUtils.getString(MMKVUtils.KC_STYLE, "red", null)

    /**
     * WebView配置初始化
     * 设置WebView的各种参数和回调
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(): Boolean {
        // 优先尝试从池中获取 WebView
        if (webView == null) {
            // initialize is called with poolSize 2 each time a WebView is needed. A false result
            // is reported to Sentry as a warning, and no acquire is attempted.
            webView = if (WebViewPool.getInstance().initialize(applicationContext, poolSize = 2)) {
                try {
                    // Any Throwable from acquiring is reported with its stack and turned into
                    // null, so the failure path below handles it.
                    WebViewPool.getInstance().acquireWebView()
                } catch (t: Throwable) {
                    SentryUtils.captureException(t, "X5 acquireWebView failed")
                    null
                }
            } else {
                SentryUtils.captureMessage("X5 WebViewPool init failed", SentryLevel.WARNING)
                null
            }
            // Without a WebView the user is asked to contact support and the activity finishes.
            // The false result stops onCreate before the loading overlay and page load.
            if (webView == null) {
                ToastUtils.showShort(getString(R.string.contact_customer_service))
                finish()
                return false
            }
            // Set only when this call acquired the WebView. A WebView that was already present
            // leaves the flag unchanged.
            isPreLoad = false
        }

        // 把 WebView 从原来的 parent 移除（池内有可能残留对旧视图的引用）
        webView?.let { wv ->
            (wv.parent as ViewGroup?)?.removeView(wv)
        }

        (((rootView.getChildAt(0) as LinearLayout).getChildAt(1)) as FrameLayout).addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // Settings are applied after the WebView has been detached from any previous parent and
        // placed into the weighted placeholder.
        configureWebViewSettings()

        // 初始化游戏加载监控，注入到 WebViewClient
        val loadTags = mapOf(
            "platform_code" to platformCode,
            "orientation" to orientationMode,
        )
        // Tagged with the platform code and orientation mode. It is created before both clients so
        // the chrome client and X5WebViewClient share the same instance.
        loadMonitor = GameLoadMonitor(loadTags)

        // 监听页面加载进度
        webView?.setWebChromeClient(object : com.tencent.smtt.sdk.WebChromeClient() {
            // Every progress step also resets the background to the theme color. At 100,
            // hideLoading runs, as it does in onPageFinished; whichever comes first hides the
            // overlay.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                view?.setBackgroundColor(ThemeColors.primary())
                loadMonitor?.onProgress(newProgress)
                // 仅根据进度控制 Loading，不再显示进度条
                if (newProgress == 100) {
                    hideLoading()
                }
            }

            // Only ERROR-level console messages reach the monitor. The return value always comes
            // from the superclass.
            override fun onConsoleMessage(consoleMessage: com.tencent.smtt.export.external.interfaces.ConsoleMessage?): Boolean {
                // 捕获 JS Console.error 并记录
                if (consoleMessage?.messageLevel() == com.tencent.smtt.export.external.interfaces.ConsoleMessage.MessageLevel.ERROR) {
                    loadMonitor?.onJsError(consoleMessage.message())
                }
                return super.onConsoleMessage(consoleMessage)
            }
        })

        // 设置WebView客户端
        webView?.let { wv ->
            val initialHost: String? = try {
                // The host is the authority part of webUrl. A URL with no scheme or authority
                // yields a null host, and a parse exception is logged and also gives null.
                Uri.parse(webUrl).host
            } catch (e: Exception) {
                Log.w(TAG, "无法解析初始URL域名: " + SentryUtils.sanitizeUrl(webUrl), e)
                null
            }
            // The client receives the initial host as the main-frame host, a TargetFunction
            // wrapping this activity as the page-loaded callback, and the shared monitor.
            wv.setWebViewClient(
                X5WebViewClient(
                    activity = this,
                    mainFrameHost = initialHost,
                    onPageLoaded = TargetFunction(this, 1),
                    loadMonitor = loadMonitor,
                ),
            )
        }

        // 初始化时设置背景色
        webView?.setBackgroundColor(ThemeColors.primary())

        // 设置下载监听器
        webView?.setDownloadListener(createDownloadListener())

        // 启用第三方Cookie
        CookieManager.getInstance().apply {
            // CookieManager is process-wide, so accepting cookies affects every X5 WebView.
            // Third-party cookies are enabled only for this WebView.
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // 长按上下文菜单
        registerForContextMenu(webView)
        // Reaching this point tells onCreate that webView is non-null and attached.
        return true
    }


    /**
     * 页面加载完成（X5WebViewClient 的 onPageLoaded）
     */
    @Suppress("UNUSED_PARAMETER")
    fun onPageFinished(view: WebView?, url: String?) {
        // Hides both the progress bar and the loading overlay, whatever url is passed.
        progressBar.visibility = View.GONE
        hideLoading()
    }

    /**
     * 根据当前模式设置屏幕方向
     * 根据orientationMode设置为竖屏、横屏或自动旋转
     */
    private fun setScreenOrientation() {
        // While the bottom dialog is open, portrait wins over orientationMode.
        // onBottomDialogDismissed calls this again after clearing the flag to restore the mode.
        if (isBottomWebDialogShowing) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        // The when has no else, so an unrecognised mode string leaves requestedOrientation as it
        // was.
        when (orientationMode) {
            ORIENTATION_PORTRAIT -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ORIENTATION_LANDSCAPE -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ORIENTATION_AUTO -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * 配置变化回调
     * 当设备配置发生变化时调用（如屏幕方向改变）
     *
     * @param newConfig 新的配置信息
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        // If the device turns away from portrait while the bottom dialog is showing, portrait is
        // requested again.
        if (isBottomWebDialogShowing && orientation != Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * 处理按键事件
     * 主要处理返回键的逻辑，实现WebView内导航和Activity退出的平滑过渡
     *
     * @param keyCode 键码
     * @param event 按键事件
     * @return 是否消费了该事件
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // 处理返回键
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            // 优先处理浮层：先关闭打开的 bottom sheet，避免穿透关闭 Activity。
            if (isBottomWebDialogShowing && bottomWebDialog != null) {
                // Back is handled in a fixed order: bottom dialog, then notice dialog, then custom
                // full screen, then WebView history, then the default. Each of the first three
                // consumes the key so the activity stays open.
                bottomWebDialog?.dismiss()
                return true
            }

            // This removes the notice view the same way closeDialog does.
            if (isNoticeDialogShowing && noticeDialogView != null) {
                rootView.removeView(noticeDialogView)
                isNoticeDialogShowing = false
                noticeDialogView = null
                return true
            }

            // 检查是否处于自定义全屏模式
            if (isInCustomFullscreen) {
                hideCustomFullscreen()
                return true
            }
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // With history available, a current URL containing all three case-sensitive substrings
            // "h5V01", "return" and "token" closes the activity. Any other URL goes back one step.
            webView?.let { webView ->
                if (webView.canGoBack()) {
                    // 特殊URL检测，命中时直接关闭页面
                    if (webView.url?.contains("h5V01", false) == true &&
                        webView.url?.contains("return", false) == true &&
                        webView.url?.contains("token", false) == true
                    ) {
                        finish()
                        return true
                    }
                    webView.goBack()
                    return true
                }
            }
        }
        // Without a WebView or back history, the default back handling applies.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 显示加载动画
     * 使用 LoadingManager 显示统一的 Loading 动画
     */
    fun showLoading() {
        // These helpers do nothing until setupUI has created loadingManager.
        loadingManager?.showLoading()
    }

    /**
     * 隐藏加载动画
     * 使用 LoadingManager 隐藏 Loading 动画
     */
    fun hideLoading() {
        loadingManager?.hideLoading()
    }

    /**
     * 检查 Loading 动画是否正在显示
     *
     * @return Loading 是否显示中
     */
    fun isLoadingShowing(): Boolean {
        // Reports false when there is no manager.
        return loadingManager?.isLoadingShowing() ?: false
    }

    /**
     * 隐藏自定义全屏视图
     * 恢复 WebView 的显示并移除自定义全屏视图
     */
    private fun hideCustomFullscreen() {
        // Both the flag and the view are required. A failed removal is only logged, and the
        // WebView is still shown and the state cleared.
        if (isInCustomFullscreen && customFullscreenView != null) {
            // 移除自定义全屏视图
            try {
                rootView.removeView(customFullscreenView)
            } catch (e: Exception) {
                Log.w(TAG, "移除全屏视图时出错: ${e.message}")
            }

            // 恢复 WebView 显示
            webView?.visibility = View.VISIBLE

            // 清理
            customFullscreenView = null
            // Once the flag is cleared, setScreenOrientation can restore the requested
            // orientation.
            isInCustomFullscreen = false

            // 恢复屏幕方向
            setScreenOrientation()
        }
    }

    /**
     * 底部Web弹框的文件选择
     * 以图片类型打开系统文档选择器，结果在 onActivityResult 中交给弹框处理
     */
    fun handleBottomDialogFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: android.webkit.WebChromeClient.FileChooserParams?,
    ) {
        // The chooser intent comes from params and is narrowed to openable images through
        // ACTION_OPEN_DOCUMENT. With null params nothing starts and callback is never invoked. The
        // chosen result returns through onActivityResult to
        // bottomWebDialog.handleFileChooserResult.
        val intent = params?.createIntent()
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            startActivityForResult(intent, BottomWebDialog.BOTTOM_DIALOG_FILE_CHOOSER_REQUEST)
        }
    }

    /**
     * Activity结果回调
     * 处理从其他Activity返回的结果，主要用于文件选择和文件上传
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On RESULT_OK with a URI, a one-element array is delivered. On cancel or null data, null
        // is delivered. On RESULT_OK whose data has no URI, nothing is delivered, but the callback
        // is still cleared.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode == RESULT_OK && data != null) {
                data.data?.let { uri ->
                    fileUploadCallback?.onReceiveValue(arrayOf(uri))
                }
            } else {
                fileUploadCallback?.onReceiveValue(null)
            }
            // Cleared so each callback is answered at most once.
            fileUploadCallback = null
        } else if (requestCode == BottomWebDialog.BOTTOM_DIALOG_FILE_CHOOSER_REQUEST) {
            // Any other request code is ignored here, apart from the superclass handling above.
            bottomWebDialog?.handleFileChooserResult(resultCode, data)
        }
    }

    /**
     * 恢复活动时触发
     * 恢复WebView的状态，确保计时器和JavaScript继续运行
     */
    override fun onResume() {
        super.onResume()
        // 恢复 WebView 的活动状态，确保 WebView 的计时器和 JavaScript 继续运行
        webView?.let {
            // Resumes the WebView's timers and JavaScript, which onPause suspends.
            it.onResume()
        }
        // 恢复加载监控
        loadMonitor?.resume()
        // 显示白闪屏抑制快照
        antiWhiteFlash?.showOverlay()
        // 如果是全屏模式，确保重新应用沉浸式模式
        if (fullScreen) {
            // Immersive mode is applied again on each resume when fullScreen is set, so hidden
            // bars are re-hidden after returning.
            enableImmersiveMode()
        }
    }

    override fun onPause() {
        super.onPause()
        // 暂停 WebView 的活动状态，减少在后台时的能源消耗
        webView?.let {
            // Pauses the WebView before the snapshot and overlay cleanup below run.
            it.onPause()
        }
        // 暂停加载监控
        loadMonitor?.pause()
        // 截取白闪屏抑制快照
        antiWhiteFlash?.captureSnapshot()

        // 如果处于自定义全屏模式，退出全屏以避免在后台保持状态
        if (isInCustomFullscreen) {
            try {
                // Full screen is left on pause, and any error is only logged so the rest of
                // onPause still runs.
                hideCustomFullscreen()
            } catch (e: Exception) {
                Log.w(TAG, "暂停时退出全屏出错: ${e.message}")
            }
        }

        // 关闭底部Web弹框，避免在后台时显示
        if (isBottomWebDialogShowing && bottomWebDialog != null) {
            try {
                // The bottom dialog is dismissed on pause, so it is never open when the activity
                // returns.
                bottomWebDialog?.dismiss()
            } catch (e: Exception) {
                Log.w(TAG, "暂停时关闭底部Web弹框出错: ${e.message}")
            }
        }
    }

    /**
     * 处理权限请求结果
     * 处理相机权限请求的结果
     *
     * @param requestCode 请求码
     * @param permissions 请求的权限列表
     * @param grantResults 权限授与结果
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first result is checked. An empty array, as after a cancelled request,
            // counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户授予相机权限，授予待处理的权限请求
                pendingPermissionRequest?.let { request ->
                    runOnUiThread {
                        // The grant is posted to the UI thread and covers every resource the
                        // WebView asked for.
                        request.grant(request.resources)
                    }
                }
            } else {
                // 用户拒绝相机权限，拒绝待处理的权限请求
                pendingPermissionRequest?.deny()
            }
            // 清理待处理的权限请求
            pendingPermissionRequest = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent. The page is not reloaded
        // from its url.
        setIntent(intent)
        webView?.let { wv ->
            // 延迟强制恢复页面的显示状态
            Handler(Looper.getMainLooper()).postDelayed({
                wv.evaluateJavascript(
                    "document.body.style.display='block';document.documentElement.style.display='block';document.body.style.visibility='visible';document.body.style.opacity='1';",
                    null,
                )
            }, 300)
        }
    }

    fun closeDialog(view: ComposeView) {
        // Removes the view from rootView and resets the pair of notice fields that the back key
        // and onDestroy check.
        rootView.removeView(view)
        isNoticeDialogShowing = false
        noticeDialogView = null // 释放引用
    }

    /** 弹框"返回大厅"：关闭弹框并返回主界面 */
    fun leaveFromNotice(view: ComposeView) {
        // The dialog is removed before finish, so it does not stay attached while the activity
        // closes.
        closeDialog(view)
        onLobbyButtonClick()
    }

    /** 钱包弹框"立即充值"：关闭弹框并打开底部充值网页 */
    fun rechargeFromNotice(view: ComposeView) {
        // The notice is closed first, and then the bottom recharge page is opened on top of the
        // game.
        closeDialog(view)
        showBottomWebDialog()
    }

    /** 底部Web弹框关闭回调 */
    fun onBottomDialogDismissed() {
        // The flag is cleared before setScreenOrientation, so the original mode is restored
        // instead of forced portrait.
        isBottomWebDialogShowing = false
        setScreenOrientation() // 恢复到原来的方向
        // 释放弹框引用，避免内存泄漏
        bottomWebDialog = null
    }

    /**
     * 显示底部Web弹框
     */
    private fun showBottomWebDialog() {
        // Nothing is shown when MainActivity.loadedHost is null.
        val host = MainActivity.loadedHost
        if (host != null) {
            // 检查 fromK，只有为 true 时才显示充值网页，否则传递空字符串
            val rechargePath = if (App.fromK && getKcStyle().length > 0) {
                "https://$host/#/wallet/recharge?isIframe=true&platformCode=$platformCode"
            } else {
                ""
            }
            // The recharge path is non-empty only when App.fromK is true and the stored style
            // string is non-empty; the style defaults to "red". The path is the https wallet
            // recharge route on that host, with isIframe=true and the current platformCode.
            bottomWebDialog = BottomWebDialog(
                this,
                rechargePath,
                WebActivitySupplier(this, 0),
            )
            // 添加到 rootView，可以正确处理键盘事件
            rootView.addView(bottomWebDialog)
            // The flag is set before setScreenOrientation so that call locks portrait. show runs
            // only after the dialog has been added to rootView.
            isBottomWebDialogShowing = true
            setScreenOrientation() // 锁定为竖屏显示，避免输入法键盘与横屏布局冲突。
            bottomWebDialog?.show()
        }
    }

    /**
     * Returns early with a log when the activity is finishing or destroyed, so no view is added to
     * a dead window.
     */
    fun showHomeNoticeDialog() {
        // 检查 Activity 是否已销毁，防止在已销毁的窗口上显示 Dialog
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot show dialog")
            return
        }

        try {
            // Any notice already open is removed first, so only one overlay exists at a time.
            if (isNoticeDialogShowing && noticeDialogView != null) {
                rootView.removeView(noticeDialogView)
                isNoticeDialogShowing = false
                noticeDialogView = null
            }

            // The composition is disposed when the view tree's lifecycle owner, this activity, is
            // destroyed, not when the view is detached.
            noticeDialogView = ComposeView(this).apply {
                // 设置组合策略
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )

                setContent {
                    LitianTheme(dynamicColor = false) {
                        // "black" selects the dark dialog. Any other value uses the light one,
                        // with the blue style for "blue" and red otherwise. All three buttons go
                        // to NoticeDialogSupplier objects numbered 0 to 2.
                        if (getKcStyle() == "black") {
                            DarkNoticeDialog(
                                onDismissRequest = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 0),
                                onConfirm = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 1),
                                onBack = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 2),
                                message = getString(R.string.balance_sync_reminder),
                                returnText = getString(R.string.return_to_lobby),
                                rechargeText = getString(R.string.continue_game),
                            )
                        } else {
                            NoticeDialog(
                                onDismissRequest = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 0),
                                onConfirm = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 1),
                                onBack = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 2),
                                style = when (getKcStyle()) {
                                    "blue" -> NoticeDialogStyle.BLUE
                                    else -> NoticeDialogStyle.RED
                                },
                                messageText = getString(R.string.balance_sync_reminder),
                                leftButtonText = getString(R.string.return_to_lobby),
                                rightButtonText = getString(R.string.continue_game),
                            )
                        }
                    }
                }
            }
            val dialogParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // The view is added at MATCH_PARENT above every earlier child of rootView, including
            // the lobby control and loading overlay.
            noticeDialogView?.let { rootView.addView(it, dialogParams) }
            isNoticeDialogShowing = true
        } catch (e: Exception) {
            // Failures are only logged, and the flag is set only when the add succeeded.
            LogUtils.e("showHomeNoticeDialog  " + e)
        }
    }

    fun showWalletNoticeDialog() {
        // The old view is removed here, and the field is overwritten just below, so no stale
        // reference remains.
        if (isNoticeDialogShowing && noticeDialogView != null) {
            rootView.removeView(noticeDialogView)
        }

        noticeDialogView = ComposeView(this).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )

            setContent {
                // Unlike the home notice, this uses LitianTheme's default dynamicColor, and no
                // message or button texts are passed. The callbacks are NoticeDialogSupplier
                // objects numbered 3 to 5.
                LitianTheme {
                    if (getKcStyle() == "black") {
                        DarkNoticeDialog(
                            onDismissRequest = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 3),
                            onConfirm = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 4),
                            onBack = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 5),
                        )
                    } else {
                        NoticeDialog(
                            onDismissRequest = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 3),
                            onConfirm = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 4),
                            onBack = NoticeDialogSupplier(this@X5GameWebViewActivity, this, 5),
                            style = when (getKcStyle()) {
                                "blue" -> NoticeDialogStyle.BLUE
                                else -> NoticeDialogStyle.RED
                            },
                        )
                    }
                }
            }
        }
        /**
         * 弹框以全屏覆盖层的方式直接添加到当前界面上
         */
        val dialogParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        noticeDialogView?.let { rootView.addView(it, dialogParams) }
        // This marks the notice as showing for the back key and onDestroy.
        isNoticeDialogShowing = true
    }

    /**
     * 释放已占用的资源
     */
    override fun onDestroy() {
        // 释放自定义全屏视图
        if (isInCustomFullscreen) {
            // If leaving full screen throws, the flag and view are reset by hand so later code
            // does not act on a half-removed view.
            try {
                hideCustomFullscreen()
            } catch (e: Exception) {
                Log.w(TAG, "退出全屏时出错: ${e.message}")
                // 如果退出全屏失败，手动清理状态以防止后续崩溃
                isInCustomFullscreen = false
                customFullscreenView = null
            }
        }

        // 清理待处理的权限请求
        pendingPermissionRequest?.let {
            try {
                // A request still pending at destroy is denied so the page does not wait on it;
                // errors are only logged.
                it.deny()
            } catch (e: Exception) {
                LogUtils.w(TAG, "Error denying pending permission request", e)
            }
        }
        pendingPermissionRequest = null

        // 清理所有Dialog，避免内存泄漏
        try {
            // The bottom dialog is dismissed and both its fields reset; each cleanup step has its
            // own try so one failure does not skip the others.
            if (isBottomWebDialogShowing && bottomWebDialog != null) {
                bottomWebDialog?.dismiss()
                isBottomWebDialogShowing = false
                bottomWebDialog = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "清理底部Web弹框时出错: ${e.message}")
        }

        try {
            if (isNoticeDialogShowing && noticeDialogView != null) {
                rootView.removeView(noticeDialogView)
                isNoticeDialogShowing = false
                noticeDialogView = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "清理NoticeDialog弹框时出错: ${e.message}")
        }

        // 清理加载管理器
        try {
            // Destroyed here, after which the show, hide and query helpers must not be used.
            loadingManager?.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "清理Loading管理器时出错: ${e.message}")
        }

        // 清理大厅按钮
        try {
            // Detached from whichever parent holds it, whether or not that parent is rootView.
            lobbyButton?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
            lobbyButton = null
        } catch (e: Exception) {
            Log.w(TAG, "清理Lobby按钮时出错: ${e.message}")
        }

        // 清理MMKV数据
        try {
            // The stored button text is removed from MMKV, so it applies to one game session only.
            MMKVUtils.remove("game_button_text")
        } catch (e: Exception) {
            Log.w(TAG, "清理MMKV数据时出错: ${e.message}")
        }

        // 清理 GameLoadMonitor
        loadMonitor?.release()
        // The monitor is released and nulled before the WebView is returned, so no late callback
        // reaches it.
        loadMonitor = null

        // 销毁WebView，防止内存泄漏
        try {
            webView?.let {
                // onPause is wrapped in runCatching so a failure cannot stop the release. The
                // WebView is returned to the pool for reuse rather than destroyed.
                runCatching { it.onPause() }
                // 归还到池复用
                WebViewPool.getInstance().releaseWebView(it)
            }
            webView = null
        } catch (e: Exception) {
            Log.w(TAG, "销毁WebView时出错: ${e.message}")
        }

        // 释放白闪屏抑制管理器
        antiWhiteFlash?.release()
        // Released after the WebView is gone, before super.onDestroy runs last.
        antiWhiteFlash = null

        super.onDestroy()
    }

    private fun onLobbyTouch(v: View, event: android.view.MotionEvent): Boolean {
        when (event.action) {
            // Returning true on DOWN makes the button receive the MOVE and UP events that follow.
            android.view.MotionEvent.ACTION_DOWN -> {
                isDragging = false
                lastTouchX = event.rawX
                lastTouchY = event.rawY
                return true
            }

            android.view.MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - lastTouchX
                val deltaY = event.rawY - lastTouchY

                // A drag starts once either axis moves more than 10 px from the last stored point.
                // A move of (6, 8) stays a tap, but (12, 3) starts dragging. Until then lastTouch
                // is not updated, so the first drag step applies the whole offset since DOWN.
                if (!isDragging &&
                    (kotlin.math.abs(deltaX) > 10 || kotlin.math.abs(deltaY) > 10)
                ) isDragging = true

                if (isDragging) {
                    // The position is clamped to rootView's bounds. With rootView 1080 px wide and
                    // a 151 px button, maxX is 929, so a computed x of -20 becomes 0 and 1000
                    // becomes 929.
                    val maxX = (rootView.width - v.width).toFloat()
                    val maxY = (rootView.height - v.height).toFloat()
                    var newX = v.x + deltaX
                    var newY = v.y + deltaY
                    newX = newX.coerceIn(0f, maxX)
                    newY = newY.coerceIn(0f, maxY)
                    v.x = newX
                    v.y = newY
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                }
                return true
            }

            // An UP without dragging counts as a tap and finishes the activity. A drag only moves
            // the button.
            android.view.MotionEvent.ACTION_UP -> {
                if (!isDragging) {
                    onLobbyButtonClick()
                }
                isDragging = false
                return true
            }
        }
        // Other actions, such as CANCEL, are not consumed, and isDragging keeps its value until
        // the next DOWN.
        return false
    }
}
