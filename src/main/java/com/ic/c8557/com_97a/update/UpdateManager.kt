/*
 * Downloads an APK through the system DownloadManager into one fixed file and hands the finished
 * file to the package installer. downloadAndInstallApkWithProgress first clears any earlier
 * watchers and the old file, then enqueues the download. setupDownloadMonitoring watches it two
 * ways at once: a completion broadcast receiver and a one-second polling loop on the main looper.
 * Whichever sees success first calls cleanupListeners, which also stops the other watcher, and
 * then handleDownloadComplete re-checks the status after a 2-second delay before installing. The
 * receiver and runnable fields are the shared state, so each instance tracks only the most recent
 * download.
 */
package com.ic.c8557.com_97a.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.ThreadUtils
import com.ic.app.R
import com.ic.c8557.com_97a.sentry.SentryUtils
import java.io.File

class UpdateManager(private val context: Context) {

    /**
     * Every download reuses this one path, so a new download deletes it first and
     * installDownloadedApk looks for it here.
     */
    private val updateApkFile: File by lazy {
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk")
    }

    /**
     * Polling runs on the main thread, the same thread that delivers the receiver's onReceive by
     * default, so the two watchers do not touch the listener fields concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while polling is scheduled; cleanupListeners sets it back to null.
     */
    private var pollingRunnable: Runnable? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    companion object {
        private const val TAG = "UpdateManager"
        private const val POLLING_INTERVAL = 1000L // 1秒轮询一次
        /**
         * 300 polls at 1000 ms each gives roughly five minutes, counted in polls rather than wall
         * time, so time spent inside each query adds to it.
         */
        private const val MAX_POLLING_COUNT = 300 // 最多轮询5分钟 (300秒)
    }

    /**
     * 清理广播接收器和轮询任务
     */
    private fun cleanupListeners() {
        // unregisterReceiver throws if the receiver was never registered, for example when
        // registration failed, so the exception is only logged.
        broadcastReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.w(TAG, "注销BroadcastReceiver失败", e)
            }
            // Clearing the field makes a second call a no-op, since the receiver, the poll loop
            // and a new download can all call this method.
            broadcastReceiver = null
        }
        
        pollingRunnable?.let {
            // This only removes the queued next poll; when called from inside a running poll, that
            // run continues, which is why the poll branches return right after it.
            handler.removeCallbacks(it)
            pollingRunnable = null
        }
    }
    
    /**
     * 格式化文件大小显示
     */
    private fun formatFileSize(bytes: Long): String {
        // Uses binary units and the default locale, for example 1536 gives 1.5KB and 5242880 gives
        // 5.0MB.
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
            else -> "%.1fGB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * 检查是否有新版本
     */
    fun checkUpdate(updateInfo: UpdateInfo, currentVersion: Int): Boolean {
        // Strictly greater, so an equal version code reports no update.
        return updateInfo.versionCode > currentVersion
    }

    /**
     * 下载并安装APK（无进度回调）
     */
    fun downloadAndInstallApk(downloadUrl: String, onComplete: (Boolean) -> Unit) {
        // With a null progress callback, polling skips all progress computation.
        downloadAndInstallApkWithProgress(downloadUrl, null, onComplete)
    }

    /**
     * 下载并安装APK（带进度回调）
     */
    fun downloadAndInstallApkWithProgress(
        downloadUrl: String, 
        onProgress: ((Float, String, String) -> Unit)?, 
        onComplete: (Boolean) -> Unit
    ) {
        try {
            // Stops watchers from an earlier call, so that call's receiver and poll loop never
            // invoke its onComplete afterwards.
            cleanupListeners()
            if (updateApkFile.exists()) {
                updateApkFile.delete()
            }
            
            // The Request constructor rejects non-HTTP(S) URIs with an exception, which the catch
            // below turns into a toast and onComplete(false).
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(context.getString(R.string.app_name))
                .setDescription(context.getString(R.string.downloading_new_version))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationUri(Uri.fromFile(updateApkFile))

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is the key used to filter broadcasts and every later query.
            val downloadId = downloadManager.enqueue(request)
            
            setupDownloadMonitoring(downloadManager, downloadId, onProgress, onComplete)
            
        } catch (e: Exception) {
            e.printStackTrace()
            SentryUtils.reportDomainStage(
                stage = "apk_download_start_failed",
                message = "下载启动失败 ${SentryUtils.sanitizeUrl(downloadUrl)}",
                e = e,
                phase = SentryUtils.PHASE_UPDATE
            )
            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
            // On this path onComplete runs synchronously on the caller's thread, while the other
            // paths call it later on the main thread.
            onComplete(false)
        }
    }
    
    /**
     * 设置下载监控
     */
    private fun setupDownloadMonitoring(
        downloadManager: DownloadManager,
        downloadId: Long,
        onProgress: ((Float, String, String) -> Unit)?,
        onComplete: (Boolean) -> Unit
    ) {
        val androidVersion = Build.VERSION.SDK_INT
        
        // 使用BroadcastReceiver检测下载完成
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The -1 default covers a missing extra; other downloads of this app also send
                // this broadcast and are ignored by the id check.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                
                // The broadcast is sent for failed downloads too, so success is decided later by
                // handleDownloadComplete, not here.
                if (id == downloadId) {
                    // 移除监听器
                    cleanupListeners()
                    
                    // 通知100%进度
                    onProgress?.invoke(1.0f, "", "")
                    
                    // 延迟一下再处理
                    ThreadUtils.runOnUiThreadDelayed({
                        // This delayed task is not kept in a field, so cleanupListeners cannot
                        // cancel it once posted.
                        handleDownloadComplete(downloadManager, downloadId, onComplete)
                    }, 2000)
                }
            }
        }
        
        try {
            // If registration fails, the failure is only logged and polling alone still detects
            // completion or failure.
            broadcastReceiver?.let { receiver ->
                if (androidVersion >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 使用NOT_EXPORTED标志
                    ContextCompat.registerReceiver(context, receiver, 
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        ContextCompat.RECEIVER_NOT_EXPORTED)
                } else {
                    // Android 12及以下不需要标志
                    context.registerReceiver(receiver, 
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "注册BroadcastReceiver失败", e)
        }
        
        // 启动轮询监控下载状态
        startPolling(downloadManager, downloadId, onProgress, onComplete)
    }

    /**
     * 启动轮询监控
     */
    private fun startPolling(
        downloadManager: DownloadManager,
        downloadId: Long,
        onProgress: ((Float, String, String) -> Unit)?,
        onComplete: (Boolean) -> Unit
    ) {
        // The counter is local to this call, so every new download starts again at zero.
        var pollCount = 0
        pollingRunnable = object : Runnable {
            override fun run() {
                // Incremented before the query, so the 300th run is the one that hits the timeout
                // check.
                pollCount++
                
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)
                    
                    // With no row, for example after the download is removed, no branch runs and
                    // polling continues until the timeout.
                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // A missing column gives -1, and -1 or STATUS_PAUSED match no branch, so
                        // those cases just keep polling without reporting progress.
                        val status = if (statusIndex != -1) cursor.getInt(statusIndex) else -1
                        
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                // 移除监听器
                                cursor.close()
                                // Closing and cleaning up before the delayed handling stops the
                                // receiver from scheduling a second handleDownloadComplete.
                                cleanupListeners()
                                
                                // 通知100%进度
                                onProgress?.invoke(1.0f, "", "")
                                
                                // 延迟一下再处理
                                ThreadUtils.runOnUiThreadDelayed({
                                    handleDownloadComplete(downloadManager, downloadId, onComplete)
                                }, 2000)
                                // Returning skips the close at the end of the loop and the
                                // rescheduling, so the loop ends here.
                                return
                            }
                            
                            DownloadManager.STATUS_FAILED -> {
                                Log.e(TAG, "轮询检测到下载失败")
                                val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                                // The reason is a DownloadManager error code, or -1 without the
                                // column, and it becomes part of the reported stage name.
                                val reason = if (reasonIndex != -1) cursor.getInt(reasonIndex) else -1
                                cursor.close()
                                cleanupListeners()
                                SentryUtils.reportDomainStage(
                                    stage = "apk_download_failed_$reason",
                                    message = "APK下载失败(轮询) reason=$reason",
                                    phase = SentryUtils.PHASE_UPDATE
                                )
                                onComplete(false)
                                return
                            }
                            
                            DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING -> {
                                // 下载中或等待中，更新进度
                                try {
                                    onProgress?.let { progressCallback ->
                                        val bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                                        val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                                        
                                        if (bytesIndex != -1 && totalIndex != -1) {
                                            val downloadedBytes = cursor.getLong(bytesIndex)
                                            val totalBytes = cursor.getLong(totalIndex)
                                            
                                            // A total that is still unknown, as is common while
                                            // pending, skips the callback for this poll.
                                            if (totalBytes > 0) {
                                                // Example: 2621440 of 10485760 bytes gives 0.25,
                                                // reported as 2.5MB of 10.0MB.
                                                val progress = downloadedBytes.toFloat() / totalBytes
                                                val downloadedSize = formatFileSize(downloadedBytes)
                                                val totalSize = formatFileSize(totalBytes)
                                                progressCallback.invoke(progress, downloadedSize, totalSize)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "计算下载进度失败", e)
                                }
                            }
                        }
                    }
                    // Reached only for running, pending, unmatched statuses or an empty result,
                    // since the terminal branches close and return earlier.
                    cursor.close()
                    
                    // 检查是否超时，超时则取消下载
                    if (pollCount >= MAX_POLLING_COUNT) {
                        Log.e(TAG, "轮询超时，停止监控")
                        // remove cancels the download and deletes any partial file, so nothing is
                        // left at the target path.
                        downloadManager.remove(downloadId)
                        cleanupListeners()
                        onComplete(false)
                        return
                    }
                    
                    // Reschedules this same runnable, which is how the loop continues one interval
                    // at a time.
                    handler.postDelayed(this, POLLING_INTERVAL)
                } catch (e: Exception) {
                    Log.e(TAG, "轮询过程中发生错误", e)
                    cleanupListeners()
                    // Any exception while querying ends monitoring and reports failure instead of
                    // retrying.
                    onComplete(false)
                }
            }
        }
        // The first poll runs one interval after enqueueing, not immediately.
        handler.postDelayed(pollingRunnable!!, POLLING_INTERVAL)
    }

    /**
     * 处理下载完成逻辑
     */
    private fun handleDownloadComplete(
        downloadManager: DownloadManager,
        downloadId: Long,
        onComplete: (Boolean) -> Unit
    ) {
        try {
            
            // The status is re-queried because the receiver path reaches here without knowing
            // whether the download succeeded.
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)
            
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = if (statusIndex != -1) cursor.getInt(statusIndex) else -1
                
                if (status == DownloadManager.STATUS_SUCCESSFUL && statusIndex != -1) {
                    // A successful status alone is not enough; the file must also exist and be
                    // non-empty before installing.
                    if (updateApkFile.exists() && updateApkFile.length() > 0) {
                        installApk(updateApkFile)
                        // Here true means the file was passed to installApk, which reports its own
                        // errors by toast and Sentry and returns nothing.
                        onComplete(true)
                    } else {
                        Log.e(TAG, "APK文件不存在或文件大小为0")
                        SentryUtils.reportDomainStage(
                            stage = "apk_file_empty_after_download",
                            message = "下载状态成功但APK为空 exists=${updateApkFile.exists()} size=${updateApkFile.length()}",
                            phase = SentryUtils.PHASE_UPDATE
                        )
                        onComplete(false)
                    }
                } else {
                    Log.e(TAG, "下载失败，状态: $status")
                    SentryUtils.reportDomainStage(
                        stage = "apk_download_status_$status",
                        message = "APK下载完成处理:非成功状态 status=$status",
                        phase = SentryUtils.PHASE_UPDATE
                    )
                    onComplete(false)
                }
            } else {
                // An empty result means DownloadManager no longer knows this id.
                Log.e(TAG, "无法查询下载状态")
                onComplete(false)
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, "处理下载完成时发生错误", e)
            onComplete(false)
        }
    }

    /**
     * 安装APK文件
     */
    private fun installApk(file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK is required because the context may not be an Activity, and starting an
            // activity from a non-Activity context needs it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            
            // The authority must match a FileProvider declared for packageName.fileprovider whose
            // paths include this directory; otherwise getUriForFile throws and the catch shows the
            // install-failed toast.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            // Without this grant the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "安装APK失败", e)
            e.printStackTrace()
            SentryUtils.captureException(e, "安装APK失败")
            Toast.makeText(context, context.getString(R.string.install_failed), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 若APK已下载则安装，返回文件是否存在
     */
    fun installDownloadedApk(): Boolean {
        // Checks only that the file exists, not its length as handleDownloadComplete does, so
        // whatever file is present is passed to the installer.
        return if (updateApkFile.exists()) {
            installApk(updateApkFile)
            true
        } else {
            false
        }
    }
}
