/*
 * Keeps a process-wide pool of X5 WebView instances that are created ahead of time, handed out,
 * and returned for reuse. Each view moves between three collections: the idle pool, the in-use
 * set, and the preloaded map. The preloaded map holds views taken from the pool so they can start
 * loading a URL before anyone asks for them. initialize must succeed in the main process before
 * acquireWebView or preloadUrl will act. releaseWebView scrubs a view and, after a delay, returns
 * it to the idle pool or destroys it. All public methods lock the singleton.
 */
package com.ic.c8557.com_97a.web

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.LinkedList

/**
 * WebView池管理类，用于预创建和复用WebView实例
 */
class WebViewPool private constructor() {
    /**
     * Idle views, taken from the front by acquireWebView and preloadUrl; the delayed release step
     * adds views back only while its size is below poolSize.
     */
    private val webViewPool = LinkedList<WebView>()
    /**
     * Cap on idle views, set by initialize even when creation then fails. With 0, initialize
     * creates nothing, acquireWebView always builds a new view and every released view is
     * destroyed.
     */
    private var poolSize = 2 // 默认池大小
    private var isInitialized = false
    /**
     * Holds only the application context, set in initialize and cleared by a failed initialize or
     * by destroy; createNewWebView throws while it is null.
     */
    private var context: Context? = null

    // 跟踪当前正在使用的WebView
    private val inUseWebViews = LinkedHashSet<WebView>()

    // 跟踪预加载URL的WebView映射
    private val preloadedUrls = LinkedHashMap<WebView, String>()

    companion object {
        // The singleton keeps only the application context taken in initialize, not an Activity.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: WebViewPool? = null

        /**
         * 获取WebViewPool单例实例（延迟初始化，线程安全）
         * @return WebViewPool实例
         */
        fun getInstance(): WebViewPool {
            // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and
            // the second null check inside the lock keeps two racing threads from building two
            // pools.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebViewPool().also { INSTANCE = it }
            }
        }
    }

    /**
     * 初始化WebView池（仅在主进程调用）
     * @param context 上下文
     * @param poolSize WebView池大小
     * @return 是否初始化成功
     */
    @Synchronized
    fun initialize(context: Context, poolSize: Int = 2): Boolean {
        // Repeat calls succeed without creating more views or changing poolSize or context.
        if (isInitialized) {
            return true
        }

        // 只在主进程初始化WebView池
        if (!isMainProcess(context)) {
            Log.w("WebViewPool", "WebView池只能在主进程中初始化，当前进程: ${getCurrentProcessName(context)}")
            return false
        }

        // Context must be set before the loop, because createNewWebView reads it.
        this.context = context.applicationContext
        this.poolSize = poolSize

        try {
            // Example: poolSize 2 creates two views here; if the second constructor throws, the
            // catch destroys the first and the pool stays uninitialized.
            for (i in 0 until poolSize) {
                val webView = createNewWebView()
                webViewPool.add(webView)
            }
            isInitialized = true
            return true
        } catch (e: Throwable) {
            // 任一WebView创建失败：销毁已创建的实例，池保持未初始化
            Log.w("WebViewPool", "创建WebView失败，池保持未初始化", e)
            webViewPool.forEach { runCatching { it.destroy() } }
            webViewPool.clear()
            // Clearing context makes later createNewWebView calls fail; poolSize keeps the value
            // from this attempt.
            this.context = null
            return false
        }
    }

    /**
     * 获取当前进程名称
     */
    private fun getCurrentProcessName(context: Context): String {
        try {
            val pid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Returns the name of the running process whose pid matches this one; if none matches
            // or the query throws, the result is "unknown".
            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }
        return "unknown"
    }

    /**
     * 判断是否为主进程
     * @param context 上下文
     * @return 是否为主进程
     */
    private fun isMainProcess(context: Context): Boolean {
        try {
            val pid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in activityManager.runningAppProcesses) {
                if (process.pid == pid) {
                    // The main process is the one whose name equals the package name, so a
                    // secondary process with a suffixed name gives false.
                    return context.applicationInfo.packageName == process.processName
                }
            }
        } catch (e: Exception) {
            Log.e("WebViewPool", "检查主进程失败", e)
        }
        // Any exception or missing entry counts as not the main process, so initialize and
        // acquireWebView refuse rather than proceed.
        return false
    }

    /**
     * 获取WebView实例（从池中获取，池为空时创建新的）
     * @return WebView实例
     * @throws IllegalStateException 未初始化或不在主进程时抛出异常
     */
    @Synchronized
    fun acquireWebView(): WebView {
        if (!isInitialized) {
            throw IllegalStateException("WebViewPool未初始化，请先调用initialize方法")
        }
        val context = this.context ?: throw IllegalStateException("WebViewPool上下文为空")

        // 检查当前进程是否为主进程
        if (!isMainProcess(context)) {
            // The process is checked on every call, not only in initialize.
            throw IllegalStateException("WebView只能在主进程中使用，当前进程: ${getCurrentProcessName(context)}")
        }

        // Example with poolSize 2: the first two calls take pooled views and a third builds a new
        // one. When all three are released, two return to the pool and the third is destroyed.
        return if (webViewPool.isNotEmpty()) {
            val webView = webViewPool.removeFirst()
            // Tracking the view here is what lets releaseWebView act on it later; views not in
            // this set are ignored there.
            inUseWebViews.add(webView)

            // 确保WebView处于活动状态（从池中取出的WebView可能处于暂停状态）
            runCatching { webView.onResume() }

            webView
        } else {
            val webView = createNewWebView()
            // Overflow views are tracked the same way, so release treats them like pooled ones.
            inUseWebViews.add(webView)
            webView
        }
    }

    /**
     * 获取预加载URL的WebView
     * @param url 预加载的URL
     * @return 对应的WebView，如果不存在则返回null
     */
    @Synchronized
    fun getPreloadedWebView(url: String): WebView? {
        // 查找是否有对应URL的预加载WebView
        var foundWebView: WebView? = null
        // Linear scan in insertion order; if the same URL was preloaded twice, the earliest view
        // is returned and the other stays in the map.
        for ((webView, preloadedUrl) in preloadedUrls) {
            // Matching is exact string equality, so a URL that differs in any character is not
            // found.
            if (preloadedUrl == url) {
                foundWebView = webView
                break
            }
        }

        // 如果找到了对应的WebView，从预加载映射中移除并加入使用中集合
        if (foundWebView != null) {
            // Moving the view into the in-use set makes it releasable through releaseWebView.
            // Unlike acquireWebView, this method makes no initialization or process check.
            preloadedUrls.remove(foundWebView)
            inUseWebViews.add(foundWebView)

            // 确保WebView处于活动状态（预加载的WebView可能是回收时暂停的实例）
            runCatching { foundWebView.onResume() }

            // 存在多条导航历史时清除
            try {
                val backForwardList = foundWebView.copyBackForwardList()
                // A single history entry is kept, so a view that only loaded the preloaded page
                // keeps it.
                if (backForwardList != null && backForwardList.size > 1) {
                    foundWebView.clearHistory()
                }
            } catch (e: Exception) {
                Log.w("WebViewPool", "获取预加载WebView时检查历史记录出错", e)
            }

            return foundWebView
        }

        return null
    }

    /**
     * 创建新的WebView实例
     */
    private fun createNewWebView(): WebView {
        // Called from initialize after context is set, and from acquireWebView when the idle pool
        // is empty.
        val context = this.context ?: throw IllegalStateException("WebViewPool未初始化，请先调用initialize方法")

        val webView = WebView(context)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        val webSettings = webView.settings

        // 基本功能
        webSettings.javaScriptEnabled = true // 启用JavaScript支持
        webSettings.setSupportZoom(true) // 支持页面缩放
        webSettings.builtInZoomControls = true // 启用内置缩放
        webSettings.displayZoomControls = false // 不显示缩放控件（仅支持手势缩放）

        // 安全设置
        webSettings.savePassword = false // 禁用密码保存功能

        // 加载设置
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT // 使用默认缓存模式
        webSettings.mixedContentMode = 2 // 兼容模式：HTTPS页面允许加载HTTP图片/媒体等被动内容，不加载HTTP脚本等主动内容
        webSettings.textZoom = 100 // 文字缩放100%
        webSettings.databaseEnabled = true // 启用数据库存储API
        webSettings.loadsImagesAutomatically = true // 自动加载图片（可改为false节省流量）

        // 其他设置
        webSettings.setSupportMultipleWindows(false) // 禁止多窗口
        webSettings.blockNetworkImage = false // 不阻止网络图片加载
        webSettings.allowFileAccess = true // 允许访问本地文件
        webSettings.javaScriptCanOpenWindowsAutomatically = true // 允许JavaScript自动打开窗口
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL // 使用正常的页面布局算法
        webSettings.loadWithOverviewMode = true // 加载页面时缩放到适合屏幕
        webSettings.useWideViewPort = true // 使用宽视口（适配移动端）

        webSettings.setDomStorageEnabled(true) // 启用DOM存储API
        webSettings.databaseEnabled = true // 启用数据库存储API
        webSettings.defaultTextEncodingName = "utf-8" // 设置默认文本编码

        // 启用地理位置API
        webSettings.setGeolocationEnabled(true)

        // 设置媒体播放相关
        try {
            webSettings.mediaPlaybackRequiresUserGesture = false // 允许媒体自动播放（无需用户交互）
        } catch (e: Exception) {
            // 执行失败时忽略此设置（使用默认行为）
        }

        // 设置AppCache
        webSettings.setAppCacheEnabled(true)
        // Path and size failures are swallowed so the view is still returned; the cap works out as
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        try {
            webSettings.setAppCachePath(webView.context.cacheDir.absolutePath)
            webSettings.setAppCacheMaxSize(50L * 1024 * 1024) // 50MB
        } catch (e: Exception) {
            // 忽略异常
        }

        return webView
    }

    /**
     * 预加载URL到WebView池中的第一个实例
     * @param url 要预加载的URL
     */
    @Synchronized
    fun preloadUrl(url: String) {
        // Does nothing when uninitialized or when every idle view is already out, so a URL can go
        // unpreloaded without any signal.
        if (!isInitialized || webViewPool.isEmpty()) {
            return
        }
        val context = this.context ?: return

        // 检查当前进程是否为主进程
        if (!isMainProcess(context)) {
            Log.w("WebViewPool", "WebView预加载只能在主进程中执行，当前进程: ${getCurrentProcessName(context)}")
            return
        }

        // 从池中取出第一个WebView进行预加载
        val webView = webViewPool.removeFirst()
        // The view has left the idle pool and sits only in preloadedUrls, not counted against
        // poolSize. releaseWebView ignores it until getPreloadedWebView hands it out.
        try {
            // 确保WebView处于干净的状态
            webView.stopLoading()
            webView.clearHistory()
            webView.clearCache(false)
            webView.clearFormData()
        } catch (e: Exception) {
            // 清理失败只记录日志，仍继续预加载
            Log.w("WebViewPool", "预加载前清除WebView状态时出错", e)
        }

        // 将预加载的URL保存到映射中
        preloadedUrls[webView] = url

        // 预加载URL
        webView.loadUrl(url)
    }

    /**
     * 释放WebView实例（清理状态后返回池中，不可用时销毁）
     * @param webView 要释放的WebView实例
     */
    @Synchronized
    fun releaseWebView(webView: WebView) {
        // remove returns false for views never handed out or already released, so a double release
        // or a still-preloaded view does nothing.
        if (inUseWebViews.remove(webView)) {
            try {
                // 完全清理WebView状态
                webView.stopLoading() // 停止加载
                // Paused here and resumed in acquireWebView or getPreloadedWebView, which is why
                // both call onResume.
                runCatching { webView.onPause() } // 暂停WebView

                // 从父容器中移除（防止内存泄漏）
                (webView.parent as? android.view.ViewGroup)?.removeView(webView)

                // 清除所有监听器
                webView.setWebChromeClient(WebChromeClient())
                // Fresh default clients replace any the caller installed, so callbacks from the
                // previous screen do not fire for the next user.
                webView.setWebViewClient(WebViewClient())
                webView.setDownloadListener(null)

                // 清除历史记录和缓存
                webView.clearHistory()
                webView.clearCache(true)
                webView.clearFormData()

                // 重置URL
                webView.loadUrl("about:blank")

                // 清理SSL偏好设置
                webView.clearSslPreferences()
                webView.clearFormData()

                // 延迟回收，确保所有异步操作完成
                Handler(Looper.getMainLooper()).postDelayed({
                    // The 500 ms callback runs on the main looper and locks the same pool object
                    // as the synchronized methods. After destroy() the view belongs to no
                    // collection and isInitialized is false, so it is destroyed here.
                    synchronized(this) {
                        // 仍挂在父容器上则直接销毁，避免持有Activity
                        if (webView.parent == null) {
                            // Views created beyond poolSize when the pool was empty, or released
                            // before destroy(), are destroyed here. The idle pool never grows past poolSize.
                            if (isInitialized && webViewPool.size < poolSize) {
                                // Example with poolSize 2 and one idle view: this view is added,
                                // making two; a later release then finds size 2 and destroys its
                                // view.
                                webViewPool.add(webView)
                                LogUtils.d("WebViewPool", "WebView已成功回收到池中（暂停状态），当前池大小: ${webViewPool.size}")
                            } else {
                                webView.destroy() // 超出池大小则销毁
                            }
                        } else {
                            // A view re-attached to a parent within the 500 ms window is destroyed
                            // rather than pooled.
                            LogUtils.w("WebViewPool", "WebView 仍挂在 parent 上，强制销毁避免持有 Activity")
                            webView.destroy()
                        }
                    }
                }, 500) // 给系统500ms时间完成清理

            } catch (e: Exception) {
                // 如果清理过程中出现异常，直接销毁该实例
                Log.w("WebViewPool", "清理WebView状态时出错，将销毁该实例", e)
                // The view has already left inUseWebViews, so after this it belongs to no
                // collection.
                runCatching { webView.destroy() }
            }
        }
    }

    /**
     * 销毁整个WebView池（释放所有资源）
     */
    @Synchronized
    fun destroy() {
        // 销毁池中的WebView
        webViewPool.forEach { it.destroy() }
        webViewPool.clear()

        // 销毁正在使用的WebView
        inUseWebViews.forEach { it.destroy() }
        inUseWebViews.clear()

        // 销毁预加载的WebView
        preloadedUrls.keys.forEach { it.destroy() }
        preloadedUrls.clear()

        // Resetting the flag makes acquireWebView throw and pending release callbacks destroy
        // their views; initialize can then build a fresh pool.
        isInitialized = false
        context = null
    }
}
