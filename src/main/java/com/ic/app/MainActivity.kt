/*
 * Hosts the app's main WebView inside a Compose screen and manages the loading cover, the floating
 * icon, and the update, notice, exit, DNS and re-init dialogs drawn above it. On create it builds
 * an AgentWebManager on a shared FrameLayout and registers host listeners with HostURLManager. It
 * then runs HostURLManager.init in a coroutine before loading the main URL. Web and bridge code
 * reach the activity through the weakly held instance and public setters, and those setters hop to
 * the UI thread before they touch WebView or Compose state. Compose reads the mutableStateOf
 * fields, so writing one of them shows or hides the matching overlay or dialog.
 */
package com.ic.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.ic.c8557.com_97a.auth.TraditionalGoogleSignInManager
import com.ic.c8557.com_97a.update.DarkNoticeDialog
import com.ic.c8557.com_97a.update.DarkUpdateDialog
import com.ic.c8557.com_97a.update.DialogStyle
import com.ic.c8557.com_97a.update.DnsUpdateDialog
import com.ic.c8557.com_97a.update.DownloadState
import com.ic.c8557.com_97a.update.KCUpdateDialog
import com.ic.c8557.com_97a.update.NoticeDialog
import com.ic.c8557.com_97a.update.NoticeDialogStyle
import com.ic.c8557.com_97a.update.ReInitDialog
import com.ic.c8557.com_97a.update.UpdateDialog
import com.ic.c8557.com_97a.update.UpdateDialogBackgroundStyle
import com.ic.c8557.com_97a.update.UpdateInfo
import com.ic.c8557.com_97a.update.UpdateManager
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.NotificationPermissionHelper
import com.ic.c8557.com_97a.utils.PushJsUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.ic.c8557.com_97a.utils.Utils
import com.ic.c8557.com_97a.web.AgentWebManager
import com.just.agentweb.AgentWeb
import io.openinstall.api.OpenInstall
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：Compose 外壳包住 AgentWebManager 驱动的主 WebView。
 *
 * 启动时注册域名校验兜底监听与域名变更监听，异步执行 HostURLManager.init 后加载选出的域名；
 * 页面通过 JS 桥回调 webLoadComplete 之前显示全屏 loading。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val REQUEST_FILE_CHOOSER = 1001
        private const val REQUEST_NOTIFICATION_PERMISSION = 1002
        // onPageFinished 后页面仍未回调 webLoadComplete 时，最多再等待的时长
        private const val PAGE_LOAD_GRACE_MS = 3_000L

        @Volatile
        private var instanceRef: WeakReference<MainActivity>? = null

        /**
         * Returns null once the referenced activity is collected or after onDestroy has cleared
         * the reference, so every caller must handle null.
         */
        @JvmStatic
        fun getInstance(): MainActivity? = instanceRef?.get()

        /** 主 WebView 最近一次加载的域名（由 AgentWebManager 记录） */
        @JvmStatic
        val loadedHost: String?
            get() = AgentWebManager.lastLoadedHost

        // ---------------- Compose content ----------------

        @Composable
        @JvmStatic
        fun renderWebViewScreen(activity: MainActivity, index: Int) {
            // Composes, in order, the WebView host view, the floating icon layer, the loading
            // layer and then each dialog whose visibility state is set. Later siblings draw above
            // earlier ones, which keeps the loading cover over the WebView.
            val context = LocalContext.current
            val showKc = remember { mutableStateOf(false) }
            val kcInfo = remember { mutableStateOf<UpdateInfo?>(null) }
            val showIc = remember { mutableStateOf(false) }
            val icInfo = remember { mutableStateOf<UpdateInfo?>(null) }
            // Keyed by activity, so the two dialog callbacks are installed once per activity
            // instance and not on every recomposition; each callback writes into its own
            // remembered visible/info pair.
            DisposableEffect(activity) {
                @Suppress("UNCHECKED_CAST")
                activity.showKCUpdateDialog = UpdateInfoFunction(0, showKc, kcInfo) as (UpdateInfo) -> Unit
                @Suppress("UNCHECKED_CAST")
                activity.showUpdateDialog = UpdateInfoFunction(1, showIc, icInfo) as (UpdateInfo) -> Unit
                ClearUpdateDialogsEffect(activity)
            }
            @Suppress("UNCHECKED_CAST")
            DisposableEffect(activity, effect = ActivityFunction(activity, 2) as DisposableEffectScope.() -> DisposableEffectResult)

            // Changing index drops and rebuilds everything inside this block, including the
            // AndroidView holding the WebView frame.
            key(index) {
                Box(Modifier.fillMaxSize()) {
                    @Suppress("UNCHECKED_CAST")
                    AndroidView(
                        factory = ActivityFunction(activity, 0) as (Context) -> View,
                        modifier = Modifier.fillMaxSize()
                    )
                    @Suppress("UNCHECKED_CAST")
                    MaterialTheme(content = ActivityIndexFunction(activity, index, 0) as @Composable () -> Unit)
                    @Suppress("UNCHECKED_CAST")
                    MaterialTheme(
                        content = TargetIndexFunction(activity, activity.loadingVisible.value, index, 0) as @Composable () -> Unit
                    )
                }
            }

            val downloadState = activity.downloadState.value
            // The confirm action is chosen by download state. With COMPLETED the kind is 0; with
            // NOT_STARTED or DOWNLOADING it is 1.
            val confirmKind = if (downloadState == DownloadState.COMPLETED) 0 else 1
            val kc = kcInfo.value
            // Both the visible flag and a non-null info are required, so a dismiss that nulls the
            // info hides the dialog even if the flag were still true.
            if (showKc.value && kc != null) {
                @Suppress("UNCHECKED_CAST")
                val onDismiss = ActivityPairSupplier(activity, showKc, kcInfo, 0) as () -> Unit
                @Suppress("UNCHECKED_CAST")
                val onConfirm = ContextActivitySupplier(context, activity, kcInfo, confirmKind) as () -> Unit
                // BLACK uses the dark layout, and every other style goes to KCUpdateDialog, which
                // receives the style itself.
                if (activity.uiStyle.value == DialogStyle.BLACK) {
                    DarkUpdateDialog(
                        info = kc,
                        onDismissRequest = onDismiss,
                        onConfirm = onConfirm,
                        state = downloadState,
                        progress = activity.downloadProgress.value,
                        sizeDownloaded = activity.downloadedSize.value,
                        sizeTotal = activity.totalSize.value
                    )
                } else {
                    KCUpdateDialog(
                        updateInfo = kc,
                        onDismissRequest = onDismiss,
                        onConfirm = onConfirm,
                        downloadState = downloadState,
                        progress = activity.downloadProgress.value,
                        downloadSize = activity.downloadedSize.value,
                        totalSize = activity.totalSize.value,
                        style = activity.uiStyle.value
                    )
                }
            }
            val ic = icInfo.value
            if (showIc.value && ic != null) {
                @Suppress("UNCHECKED_CAST")
                UpdateDialog(
                    info = ic,
                    onDismissRequest = ActivityPairSupplier(activity, showIc, icInfo, 0) as () -> Unit,
                    onConfirm = ContextActivitySupplier(context, activity, icInfo, confirmKind) as () -> Unit,
                    state = downloadState,
                    progress = activity.downloadProgress.value,
                    sizeDownloaded = activity.downloadedSize.value,
                    sizeTotal = activity.totalSize.value,
                    backgroundStyle = activity.icStyle.value
                )
            }
            // The notice dialog's back action is the same as dismiss, so backing out never opens
            // the recharge page.
            if (activity.noticeVisible.value) {
                @Suppress("UNCHECKED_CAST")
                val dismiss = ActivitySupplier(activity, 0) as () -> Unit
                @Suppress("UNCHECKED_CAST")
                val confirm = ActivitySupplier(activity, 1) as () -> Unit
                if (activity.uiStyle.value == DialogStyle.BLACK) {
                    DarkNoticeDialog(onDismissRequest = dismiss, onConfirm = confirm, onBack = dismiss)
                } else {
                    NoticeDialog(
                        onDismissRequest = dismiss,
                        onConfirm = confirm,
                        onBack = dismiss,
                        style = if (activity.uiStyle.value == DialogStyle.BLUE) NoticeDialogStyle.BLUE else NoticeDialogStyle.RED
                    )
                }
            }
            // The exit confirmation is an AlertDialog; Cancel and an outside dismiss share the
            // same handler.
            if (activity.exitVisible.value) {
                @Suppress("UNCHECKED_CAST")
                val dismissExit = ActivitySupplier(activity, 2) as () -> Unit
                AlertDialog(
                    onDismissRequest = dismissExit,
                    text = { Text(stringResource(R.string.exit_app_message)) },
                    confirmButton = {
                        @Suppress("UNCHECKED_CAST")
                        TextButton(onClick = ActivityPairSupplier(activity, activity.exitVisible, activity.loadingVisible, 1) as () -> Unit) {
                            Text(stringResource(R.string.confirm))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = dismissExit) { Text(stringResource(R.string.cancel)) }
                    }
                )
            }
            if (activity.dnsUpdateVisible.value) {
                @Suppress("UNCHECKED_CAST")
                DnsUpdateDialog(onDismissRequest = ActivitySupplier(activity, 3) as () -> Unit)
            }
            if (activity.reInitVisible.value) {
                // On a successful reload the dialog closes first, then the page is told that app
                // init finished, and the current host is loaded with history cleared so Back
                // cannot return to the failed page.
                @Suppress("UNCHECKED_CAST")
                ReInitDialog(
                    onDismissRequest = ActivitySupplier(activity, 4) as () -> Unit,
                    onReloadSuccess = {
                        dismissReInitDialog(activity)
                        activity.agentWebManager?.getJSInterface()?.callAppInitState()
                        HostURLManager.getCurrentHost(activity)?.let { activity.agentWebManager?.loadHostAndClearHistory(it) }
                    },
                    onReloadFailed = ActivityContextSupplier(activity, context, 2) as () -> Unit,
                    style = activity.uiStyle.value
                )
            }
        }

        /** 悬浮图标：图标与跳转地址都由页面保存后显示，可上下拖动，点击打开跳转地址 */
        @Composable
        @JvmStatic
        fun renderSuspendFloatingIcon(activity: MainActivity, index: Int) {
            val iconUrl = activity.suspendIconUrl.value
            // The icon is only drawn when both the icon URL and the jump URL are non-empty; either
            // empty string removes it entirely.
            if (iconUrl.isEmpty() || activity.suspendJumpUrl.value.isEmpty()) return
            val context = LocalContext.current
            val iconSize = 64.dp
            val iconHeightPx = with(LocalDensity.current) { iconSize.roundToPx() }
            val containerHeight = remember { mutableStateOf(0) }
            val offsetY = remember { mutableStateOf(0f) }
            // The bitmap loads on the IO dispatcher and restarts whenever iconUrl changes; until
            // it finishes, or if it returns null, the value stays null.
            val bitmap = produceState<Bitmap?>(null, iconUrl) {
                value = withContext(Dispatchers.IO) { loadIconBitmap(iconUrl) }
            }.value
            @Suppress("UNCHECKED_CAST")
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged(ActivityHolderFunction(containerHeight, 0) as (IntSize) -> Unit),
                contentAlignment = Alignment.CenterEnd
            ) {
                // A null bitmap, whether still loading or failed to decode, falls back to the
                // bundled home mipmap, so an icon is always shown.
                Image(
                    painter = bitmap?.let { BitmapPainter(it.asImageBitmap()) } ?: painterResource(R.mipmap.home),
                    contentDescription = "suspend_icon_$index",
                    modifier = Modifier
                        .offset(ActivityHolderFunction(offsetY, 1) as Density.() -> IntOffset)
                        .size(iconSize)
                        .pointerInput(Unit) { detectFloatingIconDrag(iconHeightPx, containerHeight, offsetY) }
                        .clickable(onClick = ActivityContextSupplier(context, activity) as () -> Unit)
                )
            }
        }

        /** 全屏 loading：覆盖在 WebView 之上，直到页面回调加载完成 */
        @Composable
        @JvmStatic
        fun renderFullScreenLoading(activity: MainActivity, isLoading: Boolean, index: Int) {
            // The loading layer only exists while loading is on, so hiding it removes it from
            // composition rather than making it transparent.
            if (!isLoading) return
            // The clickable with an empty handler absorbs taps, so the WebView underneath cannot
            // be touched while the cover is shown.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(ThemeColors.primary()))
                    .clickable(enabled = true, onClick = {}),
                contentAlignment = Alignment.Center
            ) {
                // A still indicator: an endless spinner would keep the frame clock busy forever.
                Text(
                    text = activity.checkState.value.ifEmpty { stringResource(R.string.loading) },
                    color = Color.White
                )
            }
        }

        /**
         * Any exception during fetch or decode is logged and turned into null, so the composable
         * falls back to the default icon instead of crashing.
         */
        private fun loadIconBitmap(url: String): Bitmap? = try {
            // The "http" prefix matches both http and https URLs; any other string is treated as
            // base64 image data.
            if (url.startsWith("http")) {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } else {
                Utils.base64ToBitmap(url)
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "悬浮图标加载失败: ${e.message}")
            null
        }

        // ---------------- View and effect factories ----------------

        @JvmStatic
        fun createRootFrame(context: Context, activity: MainActivity): FrameLayout {
            return FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(ThemeColors.primary())
            }
        }

        @JvmStatic
        fun createContentView(context: Context, activity: MainActivity): View {
            // The same rootFrame instance is reused across compositions, and a View can have only
            // one parent, so it is first removed from any old parent; adding it again while still
            // attached would throw IllegalStateException.
            val root = activity.rootFrame
            (root.parent as? ViewGroup)?.removeView(root)
            return root
        }

        @JvmStatic
        fun createWebViewEffect(activity: MainActivity, scope: DisposableEffectScope): DisposableEffectResult {
            return WebViewDisposeEffect(activity)
        }

        // ---------------- Floating icon ----------------

        @OptIn(ExperimentalStdlibApi::class)
        @JvmExposeBoxed
        @JvmStatic
        fun onIconSizeChanged(holder: MutableState<Int>, size: IntSize) {
            // Stores the container's height in pixels for the drag handler to use as its vertical
            // bound.
            holder.value = size.height
        }

        @OptIn(ExperimentalStdlibApi::class)
        @JvmExposeBoxed
        @JvmStatic
        fun computeIconOffset(holder: MutableState<Float>, density: Density): IntOffset {
            // The x offset is fixed at 0 so the icon stays on the right edge; y is rounded, for
            // example 12.6f becomes 13 px.
            return IntOffset(0, holder.value.roundToInt())
        }

        @JvmStatic
        fun openJumpUrl(context: Context, activity: MainActivity) {
            // An empty jump URL does nothing. Otherwise the link opens in an external browsable
            // app, and if starting that activity throws, for example because no app handles the
            // URI, the URL is loaded in the main WebView instead.
            val jumpUrl = activity.suspendJumpUrl.value
            if (jumpUrl.isEmpty()) return
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (e: Exception) {
                LogUtils.w(TAG, "打开悬浮图标链接失败: $jumpUrl", e)
                activity.agentWebManager?.loadUrl(jumpUrl)
            }
        }

        @JvmStatic
        fun setSuspendIconUrlOnUi(activity: MainActivity, url: String) {
            activity.suspendIconUrl.value = url
        }

        @JvmStatic
        fun setSuspendJumpUrlOnUi(activity: MainActivity, url: String) {
            activity.suspendJumpUrl.value = url
        }

        // ---------------- Host and page state ----------------

        @JvmStatic
        fun onHostChangeRequested(activity: MainActivity, oldHost: String, newHost: String) {
            LogUtils.d(TAG, "域名切换: $oldHost -> $newHost")
            // WebView calls must run on the main thread, so the switch is posted there. The page
            // is told app init finished before the new host is loaded with history cleared.
            activity.runOnUiThread {
                activity.agentWebManager?.getJSInterface()?.callAppInitState()
                activity.agentWebManager?.loadHostAndClearHistory(newHost)
            }
        }

        @JvmStatic
        fun onPageLoadFinished(activity: MainActivity, webContentLoaded: Boolean) {
            // If the page already reported completion, the cover is removed at once. Otherwise a
            // delayed task is posted on the main handler, which onDestroy clears.
            if (webContentLoaded) {
                activity.hideLoading()
                return
            }
            @Suppress("UNCHECKED_CAST")
            val notComplete = ActivitySupplier(activity, 5) as () -> Unit
            // The grace period is PAGE_LOAD_GRACE_MS, 3000 ms after onPageFinished.
            activity.handler.postDelayed({ notComplete() }, PAGE_LOAD_GRACE_MS)
        }

        /** 页面 onPageFinished 后仍未回调 webLoadComplete：不再挡住页面 */
        @JvmStatic
        fun onPageLoadNotComplete(activity: MainActivity) {
            // Checks the flag again at run time, because webLoadComplete may have arrived during
            // the grace period and already hidden the cover.
            if (!activity.webContentLoaded) activity.hideLoading()
        }

        @JvmStatic
        fun markWebContentLoaded(activity: MainActivity) {
            // The flag is set before hiding, so a grace task that is still pending sees it as
            // loaded.
            activity.webContentLoaded = true
            activity.hideLoading()
            activity.agentWebManager?.onContentRendered()
        }

        @JvmStatic
        fun resetWebContentLoaded(activity: MainActivity) {
            // Clearing the flag and showing the cover again makes the next onPageLoadFinished wait
            // for a fresh completion callback.
            activity.webContentLoaded = false
            activity.showLoading()
        }

        @JvmStatic
        fun showNetworkErrorToast(context: Context, activity: MainActivity) {
            ToastUtils.showShort(context.getString(R.string.network_request_failed))
        }

        @JvmStatic
        fun showUnreachableFallback(activity: MainActivity) {
            // The loading cover is removed together with raising the re-init dialog, so the page
            // is not left showing only the loading text.
            activity.hideLoading()
            activity.reInitVisible.value = true
        }

        @JvmStatic
        fun dismissReInitDialog(activity: MainActivity) {
            activity.reInitVisible.value = false
        }

        @JvmStatic
        fun dismissDnsUpdateDialog(activity: MainActivity) {
            activity.dnsUpdateVisible.value = false
        }

        // ---------------- Update dialogs ----------------

        @JvmStatic
        fun onUpdateInfoReceived(visible: MutableState<Boolean>, info: MutableState<UpdateInfo?>, updateInfo: UpdateInfo) {
            // The download state is reset through the current activity instance; if none exists,
            // that reset is skipped but the dialog state is still set. Info is written before
            // visible.
            getInstance()?.startDownloadStateFor(updateInfo)
            info.value = updateInfo
            visible.value = true
        }

        @JvmStatic
        fun onUpdateDialogShown(visible: MutableState<Boolean>, info: MutableState<UpdateInfo?>, updateInfo: UpdateInfo) =
            onUpdateInfoReceived(visible, info, updateInfo)

        @JvmStatic
        fun onUpdateDialogDismiss(activity: MainActivity, visible: MutableState<Boolean>, info: MutableState<UpdateInfo?>) {
            // Clearing info as well as the flag means a later show must supply fresh info.
            visible.value = false
            info.value = null
        }

        @JvmStatic
        fun onUpdateButtonClick(context: Context, activity: MainActivity, holder: MutableState<UpdateInfo?>) {
            // Returns without action when there is no info or when a download has already started
            // or finished, so repeated taps cannot start parallel downloads.
            val info = holder.value ?: return
            if (activity.downloadState.value != DownloadState.NOT_STARTED) return
            @Suppress("UNCHECKED_CAST")
            val onStarted = ActivityFunction(activity, 3) as (Boolean) -> Unit
            @Suppress("UNCHECKED_CAST")
            val onComplete = ActivityFunction(activity, 1) as (Boolean) -> Unit
            // The state moves to started before the download call, so the guard above already
            // blocks a second tap during setup.
            onStarted(true)
            UpdateManager(context).downloadAndInstallApkWithProgress(
                info.downloadUrl,
                { progress, downloaded, total ->
                    activity.downloadProgress.value = progress
                    activity.downloadedSize.value = downloaded
                    activity.totalSize.value = total
                },
                onComplete
            )
        }

        @JvmStatic
        fun onUpdateButtonInstall(context: Context, activity: MainActivity, holder: MutableState<UpdateInfo?>) {
            // A false result from installDownloadedApk returns the state to NOT_STARTED, which
            // changes the confirm kind from 0 back to 1 on the next recomposition.
            if (!UpdateManager(context).installDownloadedApk()) {
                // 安装包不存在或安装失败：回到未下载状态，下次点击重新下载
                activity.downloadState.value = DownloadState.NOT_STARTED
            }
        }

        @JvmStatic
        fun onDownloadWithProgressResult(activity: MainActivity, success: Boolean) {
            activity.runOnUiThread(ActivityFlagRunnable(activity, success, 0))
        }

        @JvmStatic
        fun onDownloadStarted(activity: MainActivity, started: Boolean) {
            activity.runOnUiThread(ActivityFlagRunnable(activity, started, 1))
        }

        @JvmStatic
        fun setDownloadStateFromResult(activity: MainActivity, success: Boolean) {
            // Success gives COMPLETED, and any failure goes back to NOT_STARTED so the user can
            // retry.
            activity.downloadState.value = if (success) DownloadState.COMPLETED else DownloadState.NOT_STARTED
        }

        @JvmStatic
        fun onDownloadStateChanged(activity: MainActivity, started: Boolean) {
            // true gives DOWNLOADING and false gives NOT_STARTED; there is no separate failed
            // state.
            activity.downloadState.value = if (started) DownloadState.DOWNLOADING else DownloadState.NOT_STARTED
        }

        // ---------------- Notice, exit and theme ----------------

        @JvmStatic
        fun dismissNoticeDialog(activity: MainActivity) {
            activity.noticeVisible.value = false
        }

        /** 充值提醒：打开站点钱包充值页 */
        @JvmStatic
        fun confirmNoticeDialog(activity: MainActivity) {
            // The dialog closes first, so even when no host has been loaded yet and the method
            // returns early, the notice still goes away.
            activity.noticeVisible.value = false
            val host = loadedHost ?: return
            activity.agentWebManager?.loadUrl("https://$host/#/wallet/recharge?platformCode=${activity.formCode}")
        }

        @JvmStatic
        fun onExitDialogConfirm(activity: MainActivity, dialogVisible: MutableState<Boolean>, loadingVisible: MutableState<Boolean>) {
            // Both dialog and loading flags are cleared before finish() so no overlay stays
            // composed while the activity closes.
            dialogVisible.value = false
            loadingVisible.value = false
            activity.finish()
        }

        @JvmStatic
        fun onExitDialogDismiss(activity: MainActivity) {
            activity.exitVisible.value = false
        }

        @JvmStatic
        fun onThemeChanged(activity: MainActivity) {
            // The theme colors are refreshed first, so both the frame and the WebView background
            // read the new primary color.
            ThemeColors.refresh()
            activity.rootFrame.setBackgroundColor(ThemeColors.primary())
            activity.agentWebManager?.getWebView()?.setBackgroundColor(ThemeColors.primary())
        }

        // ---------------- Notification permission and push ----------------

        @JvmStatic
        fun requestNotificationPermissionOnUi(activity: MainActivity) {
            // Treated as granted only when notifications are enabled and, on Android 13 (TIRAMISU)
            // and above, POST_NOTIFICATIONS is also granted; below 13 the runtime permission does
            // not exist.
            val granted = NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            // Blocked means Android 13+, the app has asked before, and the system no longer wants
            // a rationale shown. For example, API 34 with the asked flag true and rationale false
            // gives blocked = true, so the system dialog would not appear again.
            val blocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                MMKVUtils.getBoolean("notification_permission_asked", false) &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            // The helper maps SDK level, granted and blocked to one of three actions: report
            // success, ask for the permission, or send the user to settings.
            when (NotificationPermissionHelper.decide(Build.VERSION.SDK_INT, granted, blocked)) {
                NotificationPermissionHelper.Action.ALREADY_ENABLED -> notifyPermissionResult(activity, true)
                NotificationPermissionHelper.Action.REQUEST_PERMISSION -> {
                    // The asked flag is saved before requesting, so a later blocked check can tell
                    // a permanent denial from a permission that was never asked.
                    MMKVUtils.putBoolean("notification_permission_asked", true)
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATION_PERMISSION)
                }
                NotificationPermissionHelper.Action.OPEN_SETTINGS -> {
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        )
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "打开通知设置失败", e)
                    }
                    // Settings returns no result here, so the page is told false right away even
                    // if the user turns notifications on there.
                    notifyPermissionResult(activity, false)
                }
            }
        }

        @JvmStatic
        fun notifyPermissionResult(activity: MainActivity, granted: Boolean) {
            // The granted flag is passed to the page as the string "true" or "false".
            activity.loadjsCall(PushJsUtils.buildBridgeCall("onNotificationPermissionResult", granted.toString()))
        }

        @JvmStatic
        fun flushPushRouteOnUi(activity: MainActivity) {
            // A route is held until the page reports that web loading is complete; before that it
            // stays pending and the method returns without calling JS.
            val route = activity.pendingPushRoute ?: return
            if (activity.agentWebManager?.getJSInterface()?.getWebLoadComplete() != true) return
            // The pending route is cleared before the JS call, so each route is delivered at most
            // once.
            activity.pendingPushRoute = null
            activity.loadjsCall(PushJsUtils.buildBridgeCall("onPushRoute", route))
        }

        @JvmStatic
        fun ignoreJsResult(result: String?) {
            LogUtils.d(TAG, "js result: $result")
        }
    }

    /**
     * The setter is private, so only onCreate assigns the manager; it stays null before that
     * point.
     */
    var agentWebManager: AgentWebManager? = null
        private set
    val agentWeb: AgentWeb?
        get() = agentWebManager?.agentWeb

    /**
     * Installed by the composition's DisposableEffect; each stays null until the screen has been
     * composed.
     */
    var showKCUpdateDialog: ((UpdateInfo) -> Unit)? = null
    var showUpdateDialog: ((UpdateInfo) -> Unit)? = null

    /**
     * Set by other code when a game WebView opens; onResume reads it once and resets it, so the
     * notice check runs only on the first resume after returning.
     */
    @Volatile
    var isReturningFromGameWebview = false

    /**
     * Created lazily and shared between AgentWebManager and the Compose AndroidView, so both work
     * on the same frame.
     */
    @Suppress("UNCHECKED_CAST")
    private val rootFrame: FrameLayout by lazy(ActivityContextSupplier(this, this, 1) as () -> FrameLayout)
    /**
     * Bound to the main looper, so delayed tasks such as the load grace timer run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts true, so the loading cover is up from the very first frame, before init finishes.
     */
    internal val loadingVisible = mutableStateOf(true)
    internal val checkState = mutableStateOf("")
    internal val suspendIconUrl = mutableStateOf("")
    internal val suspendJumpUrl = mutableStateOf("")
    internal val uiStyle = mutableStateOf(DialogStyle.RED)
    internal val icStyle = mutableStateOf(UpdateDialogBackgroundStyle.DARK_BLUE)
    internal val downloadState = mutableStateOf(DownloadState.NOT_STARTED)
    internal val downloadProgress = mutableStateOf(0f)
    /**
     * Sizes are display strings; empty means no size is known yet.
     */
    internal val downloadedSize = mutableStateOf("")
    internal val totalSize = mutableStateOf("")
    // 下载状态所属的更新信息
    private var downloadInfo: UpdateInfo? = null
    internal val noticeVisible = mutableStateOf(false)
    internal val exitVisible = mutableStateOf(false)
    internal val dnsUpdateVisible = mutableStateOf(false)
    internal val reInitVisible = mutableStateOf(false)

    /**
     * When false, Back skips WebView history and goes straight to the exit dialog.
     */
    @Volatile
    private var enabledGoBack = true
    @Volatile
    private var webContentLoaded = false
    @Volatile
    private var pendingPushRoute: String? = null
    /**
     * Empty means no notice: onResume only shows the notice dialog when a code has been set.
     */
    private var formCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is published first, so bridge callbacks fired during setup can already find
        // this activity.
        instanceRef = WeakReference(this)
        // The floating icon and jump URLs saved earlier are restored, so the icon can show before
        // the page saves them again.
        suspendIconUrl.value = MMKVUtils.getString(MMKVUtils.SUSPEND_ICON_URL, "")
        suspendJumpUrl.value = MMKVUtils.getString(MMKVUtils.SUSPEND_JUMP_URL, "")

        // AgentWebManager 需在 STARTED 之前创建（其 JS 桥注册 ActivityResult 回调）
        val manager = AgentWebManager(this, rootFrame)
        agentWebManager = manager
        // The callback can run off the UI thread, so it reads whether the page has loaded and
        // posts that flag to the UI thread.
        manager.initializeAgentWeb {
            val loaded = manager.getJSInterface()?.getWebLoadComplete() == true
            runOnUiThread(ActivityFlagRunnable(this, loaded))
        }

        // The host-change listener switches the WebView to a new host after later re-checks; the
        // fallback listener handles failed verification. onDestroy clears both.
        @Suppress("UNCHECKED_CAST")
        HostURLManager.setHostChangeListener(TargetFunction(this, 0) as (String, String) -> Unit)
        HostURLManager.setVerificationFallbackListener(MainActivityVerificationListener(this))

        // Back is routed through the dispatcher to handleBack, which chooses between WebView
        // history and the exit dialog.
        onBackPressedDispatcher.addCallback(this) { handleBack() }

        @Suppress("UNCHECKED_CAST")
        setContent(content = ActivityIndexFunction(this, 0, 1) as @Composable () -> Unit)

        // This is redundant with the initial state on first launch, but it keeps the cover up
        // while init runs.
        showLoading()
        // 域名校验（HostURLManagerInit）选出域名后加载；之后的重新校验换域名时由域名变更监听切换
        lifecycleScope.launch {
            // Init failures are only logged, so the app still reports init done and loads the main
            // URL instead of staying on the loading cover.
            try {
                HostURLManager.init(this@MainActivity)
            } catch (e: Exception) {
                LogUtils.e(TAG, "HostURLManager.init 异常", e)
            }
            // 启动完成：页面的 getAppInitState 自此为 true
            manager.getJSInterface()?.callAppInitState()
            manager.loadMainUrl()
        }
        // A deep link or push route in the launch intent is processed after the WebView is set up,
        // so the route can be queued for the page.
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /** 启动/新 Intent：深链接信息交给页面（SCHEME_INFO*）与 OpenInstall 唤醒，推送路由待页面加载后下发 */
    private fun handleLaunchIntent(intent: Intent?) {
        // The link is saved under two keys for the page to read, and OpenInstall is given the same
        // intent for wake-up handling.
        intent?.data?.let { link ->
            MMKVUtils.putString(MMKVUtils.SCHEME_INFO, link.toString())
            MMKVUtils.putString(MMKVUtils.SCHEME_INFO_WEB, link.toString())
            OpenInstall.getInstance().getWakeUp(intent, WakeUpResultCallback())
        }
        // The route is read from intent extras through the lookup lambda; with no route, or a null
        // intent, nothing is queued.
        val route = PushJsUtils.extractRoute { key -> intent?.getStringExtra(key) } ?: return
        pendingPushRoute = route
        tryFlushPushRoute()
    }

    override fun onResume() {
        super.onResume()
        agentWebManager?.onResume()
        // The render watchdog resumes after the WebView, which is the reverse of the order used in
        // onPause.
        agentWebManager?.resumeRenderWatchdogIfAwaiting()
        if (isReturningFromGameWebview) {
            isReturningFromGameWebview = false
            // The notice is shown only when a form code exists; otherwise it is set to false.
            noticeVisible.value = formCode.isNotEmpty()
        }
    }

    override fun onPause() {
        // The watchdog is suspended before the WebView is paused, so a paused WebView is not
        // treated as having failed to render.
        agentWebManager?.suspendRenderWatchdog()
        agentWebManager?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Pending delayed tasks such as the grace timer are dropped so they cannot touch a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // Only the current instance clears the static reference and the listeners; an older
        // activity destroyed after a newer one's onCreate leaves the newer registration in place.
        if (getInstance() === this) {
            instanceRef = null
            HostURLManager.setHostChangeListener(null)
            HostURLManager.setVerificationFallbackListener(null)
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are routed by request code to the file chooser or to Google sign-in; any other
        // code is ignored here.
        when (requestCode) {
            REQUEST_FILE_CHOOSER -> agentWebManager?.handleFileUploadResult(requestCode, resultCode, data)
            TraditionalGoogleSignInManager.RC_SIGN_IN ->
                TraditionalGoogleSignInManager.getInstance().handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // An empty result array, which is what a cancelled request returns, is treated as
            // denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            runOnUiThread(ActivityFlagRunnable(this, granted, 2))
        }
    }

    /** 返回键：页面允许时 WebView 后退，否则弹退出确认 */
    private fun handleBack() {
        // goBack returns false when there is no history; that case, or a page that disabled going
        // back, shows the exit confirmation.
        if (enabledGoBack && agentWebManager?.goBack() == true) return
        exitVisible.value = true
    }

    /** 在主 WebView 中执行 JS（可从任意线程调用） */
    fun loadjsCall(js: String) {
        // Returns without action when there is no manager or WebView yet, so early calls are
        // dropped.
        val webView = agentWebManager?.getWebView() ?: return
        // evaluateJavascript must run on the main thread, so the call is posted there; this is
        // what makes the method safe to call from any thread.
        runOnUiThread { webView.evaluateJavascript(js, StringValueCallback(0)) }
    }

    fun showLoading() {
        loadingVisible.value = true
    }

    fun hideLoading() {
        loadingVisible.value = false
    }

    fun setCheckState(state: String) {
        checkState.value = state
    }

    fun onRenderedReset() {
        runOnUiThread(ActivityRunnable(this, 2))
    }

    fun onWebContentLoaded() {
        runOnUiThread(ActivityRunnable(this, 0))
    }

    fun tryFlushPushRoute() {
        runOnUiThread(ActivityRunnable(this, 3))
    }

    fun requestNotificationPermissionFromJs() {
        runOnUiThread(ActivityRunnable(this, 1))
    }

    fun showUnreachableFallbackDialog() {
        runOnUiThread(ActivityRunnable(this, 4))
    }

    /** 劫持检测得到可用的更新地址：提示前往官网下载新版本 */
    fun checkLocalUpdate(updateUrl: String) {
        LogUtils.d(TAG, "DNS 检测可用更新地址: $updateUrl")
        // The loading cover is removed so the DNS update dialog stands alone; the update URL
        // itself is only logged.
        hideLoading()
        dnsUpdateVisible.value = true
    }

    fun onSuspendIconUrlChanged(url: String) {
        runOnUiThread(ActivityStringRunnable(this, url, 0))
    }

    fun onSuspendJumpUrlChanged(url: String) {
        runOnUiThread(ActivityStringRunnable(this, url, 1))
    }

    fun setUiStyle(style: DialogStyle) {
        uiStyle.value = style
        // The style state is written on the caller's thread, while the theme refresh, which
        // touches Views, is posted to the UI thread.
        @Suppress("UNCHECKED_CAST")
        val themeChanged = ActivitySupplier(this, 6) as () -> Unit
        runOnUiThread { themeChanged() }
    }

    /** 新的更新信息从未下载开始；同一更新信息再次弹出时保留已下载的安装包 */
    internal fun startDownloadStateFor(info: UpdateInfo) {
        // Equality uses UpdateInfo.equals. The same info shown again keeps its COMPLETED state and
        // downloaded file, while different info resets the state.
        if (info == downloadInfo) return
        downloadInfo = info
        // All four download fields are reset together, so the dialog never shows progress left
        // over from another update.
        downloadState.value = DownloadState.NOT_STARTED
        downloadProgress.value = 0f
        downloadedSize.value = ""
        totalSize.value = ""
    }

    fun setUiIcStyle(style: UpdateDialogBackgroundStyle) {
        icStyle.value = style
    }

    fun setFormCode(code: String) {
        formCode = code
    }

    fun setEnabledGoBack(enabled: Boolean) {
        enabledGoBack = enabled
    }
}
