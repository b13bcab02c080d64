/*
 * Exposes one bridge object that a page in the activity's WebView calls. Through it the page can
 * read and write key-value storage, show update dialogs, start Google and LINE sign-in, open game
 * pages, share content, open store or payment links, and query device, attribution and app
 * details. The outer class creates a single JSInterface when it is constructed and returns that
 * same object on every request. The inner class reaches the host activity and the web view manager
 * through the outer instance. Methods marked @JavascriptInterface run on the WebView's bridge
 * thread, so steps that create dialogs, start activities or change the window are posted to the UI
 * thread first. Results reach the page either as return values or as javascript: strings that call
 * window.androidBridge functions.
 */
package com.ic.c8557.com_97a.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.ic.app.MainActivity
import com.ic.app.R
import com.ic.app.X5GameWebViewActivity
import com.ic.app.adjust.AdjustManager
import com.ic.c8557.com_97a.auth.GoogleAccountManager
import com.ic.c8557.com_97a.auth.TraditionalGoogleSignInManager
import com.ic.c8557.com_97a.crashlytics.CrashlyticsUtils
import com.ic.c8557.com_97a.engagelab.EngagelabManager
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.update.DialogStyle
import com.ic.c8557.com_97a.update.UpdateDialogBackgroundStyle
import com.ic.c8557.com_97a.update.UpdateInfo
import com.ic.c8557.com_97a.update.UpdateManager
import com.ic.c8557.com_97a.utils.DeviceIdUtils
import com.ic.c8557.com_97a.utils.EmulatorDetector
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.ic.c8557.com_97a.utils.Utils
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.auth.LineLoginApi
import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.OpenInstall
import io.openinstall.api.ResultCallBack
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * JavaScript 接口管理器
 * 负责与网页端JavaScript进行交互的所有功能
 */
class JSInterfaceManager(
    private val activity: MainActivity,
    private val webViewManager: AgentWebManager
) {
    /**
     * 传统 Google 登录管理器
     */
    private val traditionalGoogleSignInManager = TraditionalGoogleSignInManager.getInstance()

    /**
     * Google账号管理器
     */
    private val googleAccountManager = GoogleAccountManager.getInstance(activity)

    /**
     * JavaScript 接口对象
     */
    private val jsInterfaceInstance = JSInterface()
    
    /**
     * 获取 JavaScript 接口对象
     */
    fun getJSInterface(): JSInterface {
        // The same instance is returned on every call, so its flags, LINE client and channel id
        // are shared by everything that registers or queries it.
        return jsInterfaceInstance
    }
    
    /**
     * Holds the bridge state: an init flag set only from native code, a load flag set from the
     * page, and the LINE client and channel of the latest LINE login. Its initializer calls
     * registerForActivityResult, which AndroidX only allows before the activity reaches STARTED.
     * Creating the outer manager later throws, so the manager must be built early in the
     * activity's lifecycle.
     */
    @Suppress("unused")
    inner class JSInterface {
        // 应用初始化状态（供 JavaScript 调用）
        private var appInitState = false

        // LINE 登录客户端与 channelId
        private var lineApiClient: com.linecorp.linesdk.api.LineApiClient? = null

        /**
         * WebView 内容加载状态（保证线程安全）
         */
        @Volatile private var webContentLoadState: Boolean = false

        /**
         * 注册 LINE 登录结果回调（使用 ActivityResult API）
         */
        private val loginLauncher: ActivityResultLauncher<Intent> =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val loginResult = LineLoginApi.getLoginResultFromIntent(result.data)
                // Any non-success code, such as a cancel or an error, is reported to the page
                // right away without verifying a token.
                if (loginResult.responseCode == LineApiResponseCode.SUCCESS) {
                    // 在 IO 线程校验 token，回到主线程通知 H5
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // Reads the client that startLineLogin built just before it launched
                            // the login intent. If none was set, the branch below reports failure.
                            val client = lineApiClient
                            if (client != null) {
                                // verifyToken is a blocking network call, which is why this
                                // coroutine runs on Dispatchers.IO.
                                val verify = client.verifyToken()
                                // Switches back to Main because lineLoginCallback loads script
                                // through the activity.
                                withContext(Dispatchers.Main) {
                                    if (verify.isSuccess) {
                                        // Missing profile or token fields become empty strings, so
                                        // the page always gets the same set of keys. The access
                                        // token comes from the verification response, not from the
                                        // login result.
                                        val payload = GsonUtils.toJson(
                                            mapOf(
                                                "idToken" to (loginResult.lineIdToken?.rawString ?: ""),
                                                "nonce" to (loginResult.nonce ?: ""),
                                                "userId" to (loginResult.lineProfile?.userId ?: ""),
                                                "displayName" to (loginResult.lineProfile?.displayName ?: ""),
                                                "pictureUrl" to (loginResult.lineProfile?.pictureUrl?.toString() ?: ""),
                                                "statusMessage" to (loginResult.lineProfile?.statusMessage ?: ""),
                                                "accessToken" to verify.responseData.accessToken.tokenString
                                            )
                                        )
                                        // The JSON string is placed into the script unquoted, so
                                        // the page receives it as an object literal.
                                        lineLoginCallback(success = true, data = payload)
                                    } else {
                                        // Verification returned a failure, and the page gets the
                                        // same false/null result as a cancel.
                                        lineLoginCallback(success = false, data = "")
                                    }
                                }
                            } else {
                                // No client was available to verify with, so the login is reported
                                // as failed.
                                withContext(Dispatchers.Main) {
                                    lineLoginCallback(success = false, data = "")
                                }
                            }
                        } catch (e: Exception) {
                            // Exceptions from verifyToken or from building the payload are
                            // reported to Sentry, and the page still receives a failure callback.
                            SentryUtils.captureException(e, "LINE 登录 verifyToken 失败")
                            withContext(Dispatchers.Main) {
                                lineLoginCallback(success = false, data = "")
                            }
                        }
                    }
                } else {
                    // Runs on the activity-result callback, which is already on the main thread.
                    lineLoginCallback(success = false, data = "")
                }
            }

        // LINE 登录权限范围（避免每次创建）
        private val loginScopes: List<com.linecorp.linesdk.Scope> =
            listOf(com.linecorp.linesdk.Scope.OPENID_CONNECT, com.linecorp.linesdk.Scope.PROFILE)

        /**
         * Overwritten by each startLineLogin call before its client is built.
         */
        private var channelId: String = ""
        
        /**
         * 重置 WebView 内容加载状态
         */
        fun resetWebLoadComplete() {
            // Only clears the flag. The page sets it again through webLoadComplete.
            webContentLoadState = false
        }
        
        /**
         * 获取 WebView 内容加载状态
         * @return 是否已加载完成
         */
        fun getWebLoadComplete(): Boolean {
            // The field is @Volatile, so a read here sees a value written by the page on the
            // bridge thread.
            return webContentLoadState
        }

        /**
         * 标记应用已完成初始化
         */
        fun callAppInitState() {
            // Not a JavaScript method, so only native code can set this flag, and nothing in this
            // class sets it back to false.
            appInitState = true
        }
        
        /**
         * 显示提示对话框
         * @param msg 提示消息
         */
        @JavascriptInterface
        fun alert(msg: String?) {
            // JS 桥在 JavaBridge 线程回调，对话框须在 UI 线程创建
            activity.runOnUiThread {
                // The dialog has a single OK button whose listener is null, so the button only
                // dismisses it.
                AlertDialog.Builder(activity).apply {
                    setMessage(msg)
                    //确定
                    setPositiveButton(activity.getString(R.string.ok), null)
                    create().show()
                }
            }
        }
        
        /**
         * 保存客户端数据到本地存储
         * @param key 键名
         * @param value 值
         */
        @JavascriptInterface
        fun saveClientData(key: String?, value: String?) {
            // A null or empty key is ignored without any message to the page.
            if (key.isNullOrEmpty()) {
                // 空键名操作取消
            } else {
                // A null value is stored as an empty string, so saving null and clearing the key
                // give the same result.
                val safeValue = value.orEmpty()
                MMKVUtils.putString(key, safeValue)
                // Each stored pair is also handed to the Sentry helper so it can pick up keys it
                // tracks.
                SentryUtils.syncFromClientData(key, safeValue)
                // Key-specific hooks run after the value is stored, so any code they trigger reads
                // the new value.
                if (key == MMKVUtils.SUSPEND_ICON_URL) activity.onSuspendIconUrlChanged(safeValue)
                if (key == MMKVUtils.SUSPEND_JUMP_URL) activity.onSuspendJumpUrlChanged(safeValue)
                // Theme colors are refreshed only when the style key changes. checkUpdate also
                // writes this key.
                if (key == MMKVUtils.KC_STYLE) {
                    // 刷新全局主题色缓存
                    ThemeColors.refresh()
                }
            }
        }
        
        /**
         * 从本地存储获取客户端数据
         * @param key 键名
         * @return 存储的值
         */
        @JavascriptInterface
        fun getClientData(key: String?): String {
            // An empty key and a missing key both return "", so the page cannot tell the two cases
            // apart.
            return if (key.isNullOrEmpty()) {
                // 空键名操作取消
                ""
            } else { MMKVUtils.getString(key, "") }
        }
        
        /**
         * 清除本地存储的数据
         * @param key 键名
         */
        @JavascriptInterface
        fun clearInfo(key: String?) {
            // Clearing reuses saveClientData with "" so the same side effects fire with an empty
            // value: the Sentry sync, the floating icon hooks and the theme refresh.
            if (key.isNullOrEmpty()) {
                // 空键名操作取消
            } else { 
                saveClientData(key, "")
            }
        }
        
        /**
         * 检查更新
         * @param versionData 版本信息JSON字符串
         * @param uxStyle UI风格样式
         */
        @JavascriptInterface
        fun checkUpdate(versionData: String?, uxStyle: String?) {
            // With no version data nothing happens, and the style argument is not applied either.
            if (versionData.isNullOrEmpty()) {
                // 更新数据为空操作取消
            } else {
                // 根据UX样式设置更新对话框的视觉风格
                when (uxStyle) {
                    "blue" -> activity.setUiStyle(DialogStyle.BLUE)    // 蓝色主题
                    "red" -> activity.setUiStyle(DialogStyle.RED)      // 红色主题
                    "black" -> activity.setUiStyle(DialogStyle.BLACK)  // 黑色主题
                }
                
                // 检查UX样式是否有效
                if ((uxStyle?.isNotEmpty() == true)) {
                    // Any non-empty style is stored, including one the when above does not match.
                    // For example, "green" is saved under KC_STYLE and triggers a theme refresh
                    // but sets no dialog style.
                    saveClientData(MMKVUtils.KC_STYLE, uxStyle.orEmpty())
                }
                
                // One try block covers JSON parsing, the package lookup and the update check. Any
                // failure is only logged, and the page gets no result.
                try {
                    // 解析版本信息JSON数据
                    val versionJson = JSONObject(versionData)
                    // The opt getters fall back to defaults for missing keys. For example,
                    // {"versionCode":12} gives downloadUrl "", versionCode 12 and forceUpdate
                    // false.
                    val downloadUrl = versionJson.optString("downloadUrl")
                    val versionCode = versionJson.optInt("versionCode")
                    val forceUpdate = versionJson.optBoolean("forceUpdate")

                    // 创建更新信息对象
                    val updateInfo = UpdateInfo(
                        downloadUrl = downloadUrl,
                        versionCode = versionCode,
                        forceUpdate = forceUpdate
                    )

                    // 获取当前应用版本信息
                    val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // The installed version code is what UpdateManager compares against the
                    // versionCode sent by the page.
                    val currentVersion = packageInfo.versionCode

                    // 检查是否需要更新
                    if (UpdateManager(activity).checkUpdate(updateInfo, currentVersion)) {
                        // The dialog is posted to the UI thread. showKCUpdateDialog is nullable,
                        // so nothing appears if the activity has not set it.
                        activity.runOnUiThread {
                            // 使用 MainActivity 提供的 KC 更新对话框
                            activity.showKCUpdateDialog?.invoke(updateInfo)
                        }
                    }
                } catch (e: Exception) {
                    // 记录异常并打印错误信息
                    CrashlyticsUtils.recordException(e, "checkUpdatekc")
                    e.printStackTrace()
                }
            }
        }

        /**
         * 检查IC应用更新
         * @param versionData 版本信息JSON字符串
         * @param uxStyle 对话框样式（可选）
         */
        @JavascriptInterface
        fun checkIcUpdate(versionData: String?, uxStyle: String?) {
            // Same flow as checkUpdate, but it uses the IC background styles and the IC dialog,
            // and it does not store the style.
            if (versionData.isNullOrEmpty()) {
                // 更新数据为空操作取消
            } else {
                // 设置IC更新对话框样式
                // 根据样式参数设置对应的背景主题
                when (uxStyle) {
                    "theme_1" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.DARK_BLUE)
                    "theme_2" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.DARK_BLUE)
                    "theme_3" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.DARK_BLUE)
                    "theme_4" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.BLACK)
                    "theme_6" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.DARK_BLUE)
                    "theme_8" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.BLACK)
                    "white" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.LIGHT_WHITE)
                    "default" -> activity.setUiIcStyle(UpdateDialogBackgroundStyle.DARK_BLUE)
                }
                // Style strings not listed above, such as "theme_5" or null, leave the previously
                // set IC style in place. "theme_4" and "theme_8" select BLACK.
                try {
                    // 解析版本信息JSON数据
                    val versionJson = JSONObject(versionData)
                    val downloadUrl = versionJson.optString("downloadUrl")
                    val versionCode = versionJson.optInt("versionCode")
                    val forceUpdate = versionJson.optBoolean("forceUpdate")

                    // 创建更新信息对象
                    val updateInfo = UpdateInfo(
                        downloadUrl = downloadUrl,
                        versionCode = versionCode,
                        forceUpdate = forceUpdate
                    )

                    // 获取当前应用版本信息
                    val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    val currentVersion = packageInfo.versionCode

                    // 检查是否需要更新
                    if (UpdateManager(activity).checkUpdate(updateInfo, currentVersion)) {
                        // Shows the IC dialog through showUpdateDialog, not the KC dialog used by
                        // checkUpdate.
                        activity.runOnUiThread {
                            // 使用 MainActivity 提供的 IC 更新对话框
                            activity.showUpdateDialog?.invoke(updateInfo)
                        }
                    }
                } catch (e: Exception) {
                    // 记录异常并打印错误信息
                    CrashlyticsUtils.recordException(e, "checkUpdateic")
                    e.printStackTrace()
                }
            }
        }

        /**
         * 开始Google登录流程
         * 支持传统Google Sign-In登录
         * @param serverClientId OAuth 2.0 服务器客户端ID
         * @return 是否成功启动登录流程
         */
        @JavascriptInterface
        fun startGoogleLogin(serverClientId: String?): Boolean {
            // Returns false before the manager is initialized when the page passes no client id.
            if (serverClientId.isNullOrEmpty()) {
                // 服务器客户端ID为空操作取消
                return false
            }

            // 初始化传统Google登录管理器
            traditionalGoogleSignInManager.init(activity, serverClientId)

            // Initialization runs on every call with the given client id, and the isInitialized
            // check decides whether sign-in starts.
            try {
                // 使用传统Google Sign-In，必须显示账号选择器
                if (traditionalGoogleSignInManager.isInitialized()) {
                    // 在UI线程中执行登录操作
                    ThreadUtils.runOnUiThread {
                        // 传统Google Sign-In，使用账号选择器
                        traditionalGoogleSignInManager.signInWithAccountPicker(
                            activity,
                            serverClientId,
                            object : TraditionalGoogleSignInManager.SignInCallback {
                                // Saves the account first, then sends the idToken to the page. A
                                // missing token is sent as ''.
                                override fun onSignInSuccess(account: GoogleSignInAccount) {
                                    // 登录成功，保存登录账号
                                    googleAccountManager.saveAccount(account)
                                    // 获取 idToken
                                    val idToken = account.idToken ?: ""

                                    // 通过JavaScript回调返回登录结果
                                    val script = "javascript:window.androidBridge.onLoginByAndroid('$idToken')"
                                    webViewManager.loadJavaScript(script)
                                }

                                // Errors and cancellations both send '', so the page sees the same
                                // result for either.
                                override fun onSignInError(error: String) {
                                    LogUtils.e(" googlelogin onSignInError$error")
                                    // 登录错误，返回空idToken
                                    val script = "javascript:window.androidBridge.onLoginByAndroid('')"
                                    webViewManager.loadJavaScript(script)
                                }

                                override fun onSignInCancelled() {
                                    LogUtils.e(" googlelogin onSignInCancelled")
                                    // 用户取消登录，返回空idToken
                                    val script = "javascript:window.androidBridge.onLoginByAndroid('')"
                                    webViewManager.loadJavaScript(script)
                                }
                            }
                        )
                    }
                    // True only means sign-in was posted to the UI thread. The real outcome
                    // arrives later through onLoginByAndroid.
                    return true
                }
            } catch (e: Exception) {
                // 记录异常
                LogUtils.e("JSInterface", "启动传统Google登录失败: ${e.message}")
                SentryUtils.captureException(e, "启动传统Google登录失败")
            }
            
            // Reached when the manager reports it is not initialized or when starting sign-in
            // threw.
            return false
        }
        
        /**
         * 启动 LINE 登录流程，并走 LINE SDK 回调
         * @param channelId LINE 渠道ID
         */
        @JavascriptInterface
        fun startLineLogin(channelId: String?) {
            // A missing channel id is reported to the page right away as a failed login.
            if (channelId.isNullOrEmpty()) {
                // 渠道ID为空操作取消
                lineLoginCallback(success = false, data = "")
                return
            }

            // The activity-result launcher and the LINE client are used on the UI thread.
            ThreadUtils.runOnUiThread {
                try {
                    // Stored before building the client, so the result callback verifies with a
                    // client for this channel.
                    this.channelId = channelId
                    // Each call builds a new client, replacing the one from any earlier login
                    // attempt.
                    lineApiClient = com.linecorp.linesdk.api.LineApiClientBuilder(activity, this.channelId)
                        .build()
                    val intent = com.linecorp.linesdk.auth.LineLoginApi.getLoginIntent(
                        activity,
                        channelId,
                        com.linecorp.linesdk.auth.LineAuthenticationParams.Builder()
                            .scopes(loginScopes)
                            .build()
                    )
                    // The result is handled by loginLauncher, which verifies the token and calls
                    // back into the page.
                    loginLauncher.launch(intent)
                } catch (e: Exception) {
                    // If building the client or the intent fails, the error goes to Sentry and the
                    // page gets a failure callback.
                    SentryUtils.captureException(e, "发起 LINE 登录失败")
                    lineLoginCallback(success = false, data = "")
                }
            }
        }

        /**
         * LINE 登录回调：根据登录结果通知 H5
         * @param success 是否成功
         * @param data 成功时携带的登录信息 JSON
         */
        fun lineLoginCallback(success: Boolean, data: String) {
            // 通过JavaScript回调返回 LINE 登录结果（无数据时传 null）
            val script = "javascript:window.androidBridge.callLineData($success, ${data.ifEmpty { "null" }})"
            // Empty data becomes the literal null. For example, a failure sends
            // callLineData(false, null), and a success sends callLineData(true, {...}). The script
            // goes through the activity, not through webViewManager.
            activity.loadjsCall(script)
        }
        
        /**
         * 到游戏WebView（便捷方法）
         * @param platformCode 游戏页面URL
         */
        @JavascriptInterface
        fun toGameWebview(platformCode: String?) {
            // This one-argument form treats its argument as the URL and always asks for "auto"
            // orientation. It does not set the return flag, the button text or the platform code.
            if (!platformCode.isNullOrEmpty()) {
                // 在UI线程中跳转到游戏页面
                ThreadUtils.runOnUiThread {
                    // 直接使用拼接的URL跳转到游戏页面
                    val url = platformCode
                    
                    // Unlike the three-argument form, no platformCode extra is put on this intent.
                    val intent = Intent(activity, X5GameWebViewActivity::class.java).apply {
                        putExtra("url", url)
                        putExtra("orientation", "auto")
                    }
                    // Called inside the posted UI-thread block, because starting an activity from
                    // the bridge thread is avoided.
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * 到游戏WebView
         * @param platformCode 平台代码
         * @param url 游戏URL
         */
        @JavascriptInterface
        fun toGameWebview(platformCode: String?, url :String?) {
            // Delegates with an empty orientation string instead of "auto".
            toGameWebview(platformCode, url, "")
        }
        
        /**
         * 到游戏WebView（完整参数）
         * @param platformCode 平台代码（必需）
         * @param url 游戏URL
         * @param orientation 屏幕方向（auto/portrait/landscape）
         */
        @JavascriptInterface
        fun toGameWebview(platformCode: String?, url :String?, orientation: String?) {
            // The platform code is required. The URL and orientation may be null or empty and are
            // passed on as they are.
            if (!platformCode.isNullOrEmpty()) {
                // 在UI线程中跳转到游戏页面
                ThreadUtils.runOnUiThread {
                    // 设置从游戏WebView返回的标志
                    activity.isReturningFromGameWebview = true
                    
                    // 根据当前页面URL设置游戏按钮文本
                    val currentUrl = webViewManager.getCurrentUrl()
                    // The label depends on the page currently showing. For example, a URL
                    // containing "home/allOnlineGames" gives "Lobby", and any other URL gives
                    // "Home".
                    val gameButtonText = if (currentUrl.contains("home/allOnlineGames")) {
                        "Lobby" // 在游戏大厅页面
                    } else {
                        "Home"  // 在首页
                    }
                    
                    // 保存游戏按钮文本到MMKV
                    MMKVUtils.putString("game_button_text", gameButtonText)
                    
                    // 设置从游戏WebView返回的标志
                    activity.isReturningFromGameWebview = true
                    
                    // 使用 X5GameWebViewActivity 启动游戏页面
                    val x5Intent = Intent(activity, X5GameWebViewActivity::class.java).apply {
                        // 根据传进来的formCode设置给MainActivity的formCode
                        activity.setFormCode(platformCode ?: "")
                        // A null url or orientation is passed as a null extra.
                        putExtra("url", url)
                        putExtra("orientation", orientation)
                        // 传递formCode给X5GameWebViewActivity
                        putExtra("platformCode", platformCode)
                    }
                    // The activity's form code was already set inside the apply block above, so it
                    // is in place before the game activity starts.
                    activity.startActivity(x5Intent)
                }
            }
        }
        
        /**
         * 禁用返回按钮
         */
        @JavascriptInterface
        fun disabledBack() {
            // Turns off back navigation in the activity. toLandscape also routes here.
            if (activity != null) {
                activity.setEnabledGoBack(false)
            }
        }
        
        /**
         * 启用返回按钮
         */
        @JavascriptInterface
        fun enabledBack() {
            if (activity != null) {
                // Turns back navigation on again. toPortrait also routes here.
                activity.setEnabledGoBack(true)
            }
        }
        
        /**
         * 获取应用初始化状态（供 JavaScript 调用）
         * @return 应用初始化状态
         */
        @JavascriptInterface
        fun getAppInitState(): Boolean {
            // Stays false until native code calls callAppInitState.
            return appInitState
        }

        /**
         * 读取配置 @string/quickLoginJson
         */
        @JavascriptInterface
        fun getAppQuickLoginJson(): String {
            // Returns the raw string resource, so its content and format come entirely from the
            // app's resources.
            return activity.getString(R.string.quickLoginJson)
        }

        /**
         * 检查应用是否已安装
         * @param packageName 要检查的应用包名
         * @return 如果应用已安装返回 true，否则返回 false
         */
        @JavascriptInterface
        fun isAppInstalled(packageName: String?): Boolean {
            // A null or empty package name returns false without querying the package manager.
            return if (packageName.isNullOrEmpty()) {
                false
            } else {
                AppUtils.isAppInstalled(packageName)
            }
        }

        /**
         * 将文本写入系统剪贴板
         * @param text 要复制的文本
         */
        @JavascriptInterface
        fun writeClipboard(text: String?) {
            // Empty text leaves the current clipboard contents unchanged.
            if (text.isNullOrEmpty()) return
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is the fixed string "text".
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        }

        /**
         * Returns the push registration id from EngagelabManager so the page can link it to the
         * user.
         */
        @JavascriptInterface
        fun getEngagelabToken() : String {
            return EngagelabManager.getRegistrationId(activity)
        }
        
        /**
         * 启动原生分享
         * @param title 标题
         * @param content 内容
         * @param shareImage 分享图片（Base64编码）
         */
        @JavascriptInterface
        fun share(title: String?, content: String?, shareImage: String?) {
            // Sharing is skipped only when both title and content are empty. An image with no text
            // is ignored.
            if (title.isNullOrEmpty() && content.isNullOrEmpty()) {
                // 标题和内容都为空操作取消
            } else {
                // The chooser is started from the UI thread, and every step inside is wrapped so a
                // failure is only logged.
                ThreadUtils.runOnUiThread {
                    try {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        
                        // 处理分享图片
                        if (!shareImage.isNullOrEmpty()) {
                            // 有图片时，将Base64转换为Bitmap
                            val bitmap = Utils.base64ToBitmap(shareImage)
                            // If the Base64 image cannot be decoded, the whole share is cancelled,
                            // even when text was given.
                            if (bitmap != null) {
                                // 创建临时文件保存图片
                                val imageFile = File(activity.cacheDir, "share_${System.currentTimeMillis()}.jpg")
                                // use closes the stream even if compress throws. Quality 100 keeps
                                // the highest JPEG quality.
                                FileOutputStream(imageFile).use { outputStream ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                }
                                
                                // 使用FileProvider获取URI
                                val imageUri = FileProvider.getUriForFile(
                                    activity,
                                    "${activity.packageName}.fileprovider",
                                    imageFile
                                )
                                
                                shareIntent.type = "image/*"
                                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                                // The read grant lets the app the user picks open the content URI
                                // of the cached file.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // 如果有内容，添加到分享文本中
                                if (!content.isNullOrEmpty()) {
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, content)
                                }
                            } else {
                                // 图片解析失败，取消分享
                                return@runOnUiThread
                            }
                        } else {
                            // 没有图片，纯文本分享
                            shareIntent.type = "text/plain"
                            // Text-only shares with just a title get no EXTRA_TEXT, only the
                            // title.
                            if (!content.isNullOrEmpty()) {
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content)
                            }
                        }
                        
                        // 如果有标题，添加到分享意图中
                        if (!title.isNullOrEmpty()) {
                            shareIntent.putExtra(Intent.EXTRA_TITLE, title)
                        }

                        // 启动分享意图
                        val chooserIntent = Intent.createChooser(shareIntent, title ?: "")
                        activity.startActivity(chooserIntent)
                    } catch (e: Exception) {
                        // 分享失败异常处理
                        LogUtils.e("JSInterface", "Share failed", e)
                    }
                }
            }
        }

        /**
         * 通过应用商店打开指定应用页面
         * @param packageName 要打开的应用包名
         */
        @JavascriptInterface
        fun openGooglePlay(packageName: String?) {
            // A null or empty package name does nothing.
            if (packageName.isNullOrEmpty()) {
                // 包名为空操作取消
            } else {
                try {
                    // 尝试通过 Google Play 商店打开应用
                    val marketUri = Uri.parse("market://details?id=$packageName")
                    val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                    // Limits the intent to the Play Store app. If that app is missing,
                    // startActivity throws and the browser fallback runs.
                    marketIntent.setPackage("com.android.vending")
                    
                    activity.startActivity(marketIntent)
                    
                } catch (e: Exception) {
                    // 通过 Google Play 商店打开失败，尝试使用浏览器
                    val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    val webIntent = Intent(Intent.ACTION_VIEW, webUri)
                    // The fallback opens the web store page in whichever app handles https links.
                    activity.startActivity(webIntent)
                }
            }
        }

        /**
         * 跳转外部支付链接
         * @param url 支付链接地址
         */
        @JavascriptInterface
        fun callPay(url: String?) {
            // Any scheme the page sends is opened with ACTION_VIEW, so the receiving app is chosen
            // by the system.
            if (url.isNullOrEmpty()) return
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                // Launch failures are reported with the URL passed through sanitizeUrl and tagged
                // with the payment phase.
                SentryUtils.reportDomainStage(
                    stage = "jsbridge_pay_launch",
                    message = "支付拉起失败 ${SentryUtils.sanitizeUrl(url)}",
                    e = e,
                    phase = SentryUtils.PHASE_PAY
                )
            }
        }

        /**
         * 检查是否有通知权限
         * @return 是否有通知权限
         */
        @JavascriptInterface
        fun hasNotificationPermission(): Boolean {
            val context: Context = activity.applicationContext
            // 检查通知权限是否已启用
            val notificationManager = NotificationManagerCompat.from(context)
            // Reports the app-level notification switch from NotificationManagerCompat.
            return notificationManager.areNotificationsEnabled()
        }

        /**
         * 请求通知权限
         */
        @JavascriptInterface
        fun requestNotificationPermission() {
            // The request is delegated to the activity, which owns the permission flow. This
            // method returns nothing to the page.
            activity.requestNotificationPermissionFromJs()
        }

        /**
         * API: 获取设备ID
         */
        @JavascriptInterface
        fun getDeviceId(): String {
            // Returns whatever DeviceIdUtils produces for this device.
            return DeviceIdUtils.getDeviceId()
        }
        
        /**
         * 获取系统版本
         */
        @JavascriptInterface
        fun getOsVersionRelease(): String? {
            // Returns the user-visible Android version string, for example "14".
            return Build.VERSION.RELEASE
        }

        /**
         * 获取AppsFlyer的UID
         */
        @JavascriptInterface
        fun getAppsFlyerUID(): String {
            // Returns "" when the SDK is stopped. A null UID is also turned into "".
            if (AppsFlyerLib.getInstance().isStopped) return ""
            val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(activity.applicationContext)
            return appsFlyerUID ?: ""
        }
        /**
         * 获取Adjust的ADID
         */
        @JavascriptInterface
        fun getAppsAdjustUID(): String {
            // Returns the ADID from AdjustManager unchanged.
            return AdjustManager.getAdid()
        }

        /**
         * 设置 AppsFlyer 用户ID
         */
        @JavascriptInterface
        fun setCustomerUserId(uid: String?) {
            // Does nothing while the SDK is stopped.
            if (AppsFlyerLib.getInstance().isStopped) return
            if (!uid.isNullOrBlank()) {
                // Blank ids are skipped, and surrounding spaces are trimmed before the id is set.
                AppsFlyerLib.getInstance().setCustomerUserId(uid.trim())
            }
        }
        
        /**
         * 检查是否是模拟器
         */
        @JavascriptInterface
        fun isEmulator(): Boolean {
            // Uses the application context so the check does not depend on the activity.
            return EmulatorDetector.isEmulator(activity.applicationContext)
        }
        
        /**
         * 设置键盘模式为平移
         */
        @JavascriptInterface
        fun setSoftInputPan() {
            // ADJUST_PAN shifts the window so the focused field stays visible, and STATE_HIDDEN
            // keeps the keyboard closed when the window opens.
            ThreadUtils.runOnUiThread {
                activity.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                )
            }
        }
        
        /**
         * 设置键盘模式为调整大小
         */
        @JavascriptInterface
        fun setSoftInputResize() {
            // ADJUST_RESIZE shrinks the window layout instead of panning it, with the same hidden
            // start state.
            ThreadUtils.runOnUiThread {
                activity.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                )
            }
        }

        @JavascriptInterface
        fun getAppinfo(): String {
            // Null fields are replaced with defaults (false, 0 or ""), and any exception returns
            // "{}".
            return try {
                val appInfo = AppUtils.getAppInfo()
                val packageInfoMap = mapOf(
                    "isSystem" to (appInfo?.isSystem ?: false),
                    "minSdkVersion" to (appInfo?.minSdkVersion ?: 0),
                    "name" to (appInfo?.name ?: ""),
                    "packageName" to (appInfo?.packageName ?: ""),
                    "packagePath" to (appInfo?.packagePath ?: ""),
                    "targetSdkVersion" to (appInfo?.targetSdkVersion ?: 0),
                    "versionCode" to (appInfo?.versionCode ?: 0),
                    "versionName" to (appInfo?.versionName ?: "")
                )
                GsonUtils.toJson(packageInfoMap)
            } catch (e: Exception) {
                "{}"
            }
        }

        @JavascriptInterface
        fun getClipboardText(): String {
            // Returns the current clipboard text to the page as a plain string.
            return ClipboardUtils.getText().toString()
        }

        @JavascriptInterface
        fun getInviteCode(): String {
            // Returns "" until preInviteCode has stored a code from an earlier install-parameter
            // result.
            return MMKVUtils.getString("inviteCode", "")
        }

        @JavascriptInterface
        fun preInviteCode(): String {
            // Once a code has been stored, later calls return "" without querying again.
            if (MMKVUtils.getBoolean("getInviteCodeSuccess", false)) {
                return ""
            }

            // The query is asynchronous. Its result is only stored, so the page has to read it
            // later with getInviteCode.
            OpenInstall.getInstance().getInstallParam(object : ResultCallBack<OpData> {
                override fun onResult(opData: OpData?) {
                    val channelCode: String? = opData?.channelCode
                    if (channelCode != null && channelCode.isNotEmpty()) {
                        MMKVUtils.putString("inviteCode", channelCode)
                        MMKVUtils.putBoolean("getInviteCodeSuccess", true)
                    }
                }

                // Errors are ignored, and the success flag stays false, so the next call queries
                // again.
                override fun onError(opError: OpError) { }
            })

            // "0" only means a query was started. It does not contain the invite code.
            return "0"
        }

        @JavascriptInterface
        fun getSchemeInfo(): String {
            // Unlike getSchemeInfoAll, this read does not clear the stored value.
            return MMKVUtils.getString(MMKVUtils.SCHEME_INFO, "")
        }

        @JavascriptInterface
        fun toPortrait() {
            // Only turns back navigation on. It does not rotate the screen.
            enabledBack()
        }

        @JavascriptInterface
        fun toLandscape() {
            // Only turns back navigation off. It does not rotate the screen.
            disabledBack()
        }

        @JavascriptInterface
        fun webLoadComplete() {
            // 标记 WebView 已完成业务加载
            webContentLoadState = true
            // The flag is set before the pending push route is flushed and the activity is
            // notified, so code reached from those calls already sees the page as loaded.
            activity.tryFlushPushRoute()
            // 通知 MainActivity 网页内容已加载
            activity.onWebContentLoaded()
        }

        @JavascriptInterface
        fun getSchemeInfoAll(): String {
            // Synchronized on the interface object so two concurrent calls cannot both read the
            // same value before it is cleared. Each stored value is handed out only once.
            synchronized(this) {
                val resultString = MMKVUtils.getString(MMKVUtils.SCHEME_INFO_WEB, "")
                if (!StringUtils.isEmpty(resultString)) {
                    MMKVUtils.putString(MMKVUtils.SCHEME_INFO_WEB, "")
                }
                // Returns "" when nothing is pending or when an earlier call already took the
                // value.
                return resultString
            }
        }

        @JavascriptInterface
        fun getStringXmlConfig(name: String?): String {
            if (name.isNullOrEmpty()) return ""
            // getIdentifier returns 0 when no string resource has that name, and the page then
            // gets "".
            val resId = activity.resources.getIdentifier(name, "string", activity.packageName)
            return if (resId != 0) {
                // For example, the name "quickLoginJson" returns the same text as
                // getAppQuickLoginJson.
                activity.getString(resId)
            } else {
                ""
            }
        }
    }
}
