package com.ic.c8557.com_97a.update

import androidx.compose.runtime.Composable

/**
 * Pre-computed composable singletons for [DarkUpdateDialog].
 */
internal object DarkUpdateDialogSingletons {

    /** Dialog with sample download data and no-op callbacks. */
    val lambda1: @Composable () -> Unit = {
        val info = UpdateInfo(
            downloadUrl = "https://example.com/app.apk",
            versionCode = 2,
            isForceUpdate = false
        )
        DarkUpdateDialog(
            updateInfo = info,
            onUpdate = ::noOpAction1,
            onDismiss = ::noOpAction2,
            downloadState = DownloadState.DOWNLOADING,
            downloadProgress = 0.65f,
            downloadedSize = "6.5MB",
            totalSize = "10.0MB"
        )
    }

    /**
     * Empty handlers for onUpdate and onDismiss. The sample progress of 0.65 matches 6.5MB
     * downloaded of 10.0MB total.
     */
    private fun noOpAction1() {}
    private fun noOpAction2() {}
}
