/*
 * Starts the app's third-party services from Application.onCreate. OpenInstall and Engagelab start
 * in every process. The invite-code prefetch, AppsFlyer, Adjust, Sentry, Firebase and the
 * lifecycle callbacks start only in the process whose name equals the package name. Results are
 * cached in MMKV under fixed keys (inviteCode, getInviteCodeSuccess, fcm_token). The WebView pool
 * is not built at startup: each Activity creation tries to fill it until an attempt reports ready.
 */
package com.ic.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ic.app.adjust.AdjustManager
import com.ic.c8557.com_97a.engagelab.EngagelabManager
import com.ic.c8557.com_97a.sentry.SentryReportPolicy
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.DeviceIdUtils
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.web.WebViewPool
import com.ic.c8557.com_97a.web.X5KernelInfo
import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.OpenInstall
import io.openinstall.api.ResultCallBack
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import java.security.MessageDigest

/**
 * Application 生命周期入口。
 *
 * 1. OpenInstall 与 Engagelab 最早初始化
 * 2. 主进程中预取邀请码，并初始化 AppsFlyer / Adjust / Sentry / Firebase
 * 3. WebView 池在 Activity 创建时再预热
 */
class App: Application() {

    companion object {
        private const val TAG = "App"

        /**
         * Set in onCreate to true only when the fromK string resource equals "2". It is assigned
         * only inside the main-process branch, so it stays false in other processes.
         */
        var fromK = false

        internal val privateKeyPart4 = "CgYEAwQT+LXi7gWXV69gjiQSw7GL4Hhhc0MkKDshA1oqOcpcY+pjfc7QT3bQYwV+5s8jEIXhQue1KlmZwQOYMyNpUSNhBspX1CxwOOoqQ9RK1foKjqcLc6hq7olQ1qUeTVthOvZ8Rr7hF+ei85FqAvCIiDPpAfSSdmniaJnJyPYimHZ"

        /**
         * Every input is a constant, so each call returns the same result. The MD5 hex is 32
         * characters and the XOR result is 29 bytes, giving 61. The segment is therefore returned
         * only when the checksum is odd, and the empty string otherwise. The 16-character fallback
         * hash gives 45, which is also odd, so the outcome does not change.
         */
        internal fun getPrivateKeySegment(): String {
            val hash = calculateDummyHash()
            val xorResult = performDummyXor()
            val checksum = generateDummyChecksum()
            val processedSegment = if ((hash.length + xorResult.size + checksum) % 2 == 0) {
                privateKeyPart4
            } else {
                ""
            }
            return processedSegment
        }

        private val dummyData1 = "jksahdjksahdueihz"
        private val dummyData2 = "Q2wE5rT6yU9iO1pL4kM7jH0gF3dS5"
        private val dummyArray = arrayOf("kL8jH0gF3", "dS6aV9bN2m", "Q5wE4rT7yU")
        const val WEB_VIEW_POOL_SIZE = 2
        private fun calculateDummyHash(): String {
            return try {
                val md = MessageDigest.getInstance("MD5")
                val hashBytes = md.digest(dummyData1.toByteArray())
                // Two lowercase hex digits per digest byte, so 16 bytes become 32 characters.
                hashBytes.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                "FAKE_HASH_RESULT"
            }
        }

        private fun performDummyXor(): ByteArray {
            val dataBytes = dummyData2.toByteArray()
            val keyBytes = byteArrayOf(74, 126, 63, 45, 91, 28, 110, 79)
            val result = ByteArray(dataBytes.size)
            for (i in dataBytes.indices) {
                // The key byte is taken at index i mod 8, so the key repeats and the output has
                // exactly as many bytes as the input.
                result[i] = (dataBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
            }
            return result
        }
        private fun generateDummyChecksum(): Int {
            var sum = 0
            for (str in dummyArray) {
                // Int addition wraps on overflow, which leaves the parity used by
                // getPrivateKeySegment unchanged.
                sum += str.hashCode()
            }
            return sum
        }

        // 方法：获取片段信息（包含混淆操作）
        internal fun getSegmentInfo(): Map<String, Any> {
            return mapOf(
                "length" to privateKeyPart4.length,
                "hash" to calculateDummyHash(),
                "checksum" to generateDummyChecksum(),
                "xor_result_size" to performDummyXor().size
            )
        }

        // 方法：验证片段完整性（包含混淆操作）
        internal fun validateSegment(): Boolean {
            // 执行一些混淆操作
            calculateDummyHash()
            performDummyXor()
            generateDummyChecksum()

            // The result depends only on the constant's length, because the three calls above have
            // their results discarded.
            return privateKeyPart4.isNotEmpty() && privateKeyPart4.length > 50
        }

        @JvmStatic
        fun configureSentry(dsn: String, options: SentryAndroidOptions) {
            options.dsn = dsn
            options.release = "LT@1.1.1+11"
            options.environment = "release"
            options.isDebug = false
            options.dist = "11"
            options.tracesSampleRate = 0.0
            options.isAttachStacktrace = true
            options.maxBreadcrumbs = 200

            options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
                applySentryPolicy(event, hint)
            }
        }

        private fun applySentryPolicy(event: SentryEvent, hint: Hint): SentryEvent? {
            return try {
                // The policy's result is returned directly, so the policy can drop an event by
                // returning null. If the policy throws, the original event is sent unchanged.
                SentryReportPolicy.apply(event)
            } catch (throwable: Throwable) {
                LogUtils.e(TAG, "beforeSend policy error", throwable)
                event
            }
        }

        private fun onFcmTokenComplete(task: Task<String>) {
            // On failure nothing is written, so any token stored by an earlier launch remains in
            // MMKV.
            if (!task.isSuccessful) {
                Log.w(TAG, "获取FCM令牌失败", task.exception)
                return
            }

            // Get new FCM registration token
            val token = task.result

            MMKVUtils.putString("fcm_token", token)
        }
    }
    /**
     * Stays false until one initWebViewPool call succeeds, and then stops further attempts for the
     * life of the process.
     */
    private var webViewPoolReady = false

    // 方法：判断当前进程是否为主进程
    fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Finds this process by pid and compares its name with the package name. Other processes
        // of the app fail that comparison, and no pid match yields false.
        for (process in am.runningAppProcesses) {
            if (process.pid == pid) {
                return applicationInfo.packageName == process.processName
            }
        }
        return false
    }

    // 方法：系统回调 onCreate
    @SuppressLint("ResourceType")
    override fun onCreate() {
        super.onCreate()

        OpenInstall.initialize(this)
        EngagelabManager.init(this)
        if (isMainProcess()) {
            prefetchInviteCode()
            initAppsFlyer()
            AdjustManager.init(this)
            initSentry()
            // Placed after the SDK setup above, so their LogUtils messages can still be emitted.
            // Later messages, such as the WebView pool logs, are switched off.
            LogUtils.getConfig().setLogSwitch(false)

            fromK = getString(R.string.fromK) == "2"
            initFirebase()
            registerActivityCallbacks()
        }
    }

    private fun initAppsFlyer() {
        try {
            val devKey = getString(R.string.afDevKey).trim()
            if (devKey.isBlank()) {
                // With no key the SDK is explicitly stopped, not merely left uninitialized. Any
                // exception here is caught below and only logged.
                AppsFlyerLib.getInstance().stop(true, this)
                LogUtils.d(TAG, "initAppsFlyer afDevKey is blank,skip init")
                return
            }
            AppsFlyerLib.getInstance().setDebugLog(false)
            AppsFlyerLib.getInstance().init(devKey, null, this)
            AppsFlyerLib.getInstance().start(this)
            LogUtils.d(TAG, "initAppsFlyer success")
        } catch (e: Exception) {
            LogUtils.e(TAG, "Init AppsFlyer fail", e)
        }
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // The token arrives asynchronously and onFcmTokenComplete stores it when the task
        // finishes.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(::onFcmTokenComplete)
    }

    /**
     * Sentry DSN 从资源读取。
     */
    private fun initSentry() {
        try {
            val dsn = getString(R.string.sentryDsn).trim()
            // A blank DSN skips every Sentry step, so SentryUtils is never marked enabled and no
            // device or web user id is bound.
            if (dsn.isBlank()) {
                LogUtils.d(TAG, "initSentry dsn is blank,skip init")
                return
            }
            SentryAndroid.init(this, AndroidLogger(), CallbackAdapter(dsn, 0))
            Sentry.setTag("runtime_package", this.packageName)
            Sentry.setTag("from_k", getString(R.string.fromK))
            SentryUtils.markEnabled()
            SentryUtils.startNetworkWatch()
            SentryUtils.bindDeviceId(DeviceIdUtils.getDeviceId())
            SentryUtils.setWebUserId(MMKVUtils.getString(MMKVUtils.WEB_USER_ID, ""))
        } catch (e: Exception) {
            LogUtils.e(TAG, "Init Sentry fail", e)
        }
    }

    /**
     * 预取 OpenInstall 安装参数，并缓存邀请码。
     */
    private fun prefetchInviteCode() {
        // Skipped on later launches once any install-param result has arrived.
        if (MMKVUtils.getBoolean("getInviteCodeSuccess", false)) {
            return
        }
        OpenInstall.getInstance().getInstallParam(object : ResultCallBack<OpData> {
            override fun onResult(param: OpData?) {
                param?.channelCode?.takeIf { it.isNotEmpty() }?.let {
                    MMKVUtils.putString("inviteCode", it)
                }
                // The flag is set even when the param is null or its channel code is empty, so a
                // missing code is never fetched again. Only onError leaves the flag unset, and
                // then the next launch retries.
                MMKVUtils.putBoolean("getInviteCodeSuccess", true)
            }
            override fun onError(opError: OpError?) = Unit
        })
    }

    /**
     * 每个 Activity 创建时保持屏幕常亮，并在需要时预热 WebView 池。
     */
    private fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Applies to every Activity, because these callbacks are registered only in the
                // main process.
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (!webViewPoolReady) {
                    webViewPoolReady = initWebViewPool()
                }
                // Runs on every Activity creation, whether or not the pool is ready.
                X5KernelInfo.probe(this@App)
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun initWebViewPool(): Boolean {
        return try {
            // A false result or any thrown error makes this return false, so the next Activity
            // creation retries. Each failed attempt is also reported to Sentry.
            val ready = WebViewPool.getInstance().initialize(this, WEB_VIEW_POOL_SIZE)
            if (!ready) {
                SentryUtils.captureMessage("WebViewPool init skipped", SentryLevel.WARNING)
            }
            LogUtils.d(TAG, "initWebViewPool ready=$ready")
            ready
        } catch (t: Throwable) {
            LogUtils.e(TAG, "Init WebViewPool fail", t)
            SentryUtils.captureException(t, "Init WebViewPool fail")
            false
        }
    }

}
