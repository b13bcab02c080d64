package com.ic.c8557.com_97a.update

import androidx.compose.runtime.Composable

/**
 * Pre-computed composable singletons for [DarkUpdateDialog].
 */
internal object DarkUpdateDialogSingletons {

    /** Dialog with sample download data and no-op callbacks. */
    val downloadingDialog: @Composable () -> Unit = {
        val info = UpdateInfo(
            downloadUrl = "https://example.com/app.apk",
            versionCode = 2,
            forceUpdate = false
        )
        DarkUpdateDialog(
            info = info,
            onConfirm = ::noOpConfirm,
            onDismissRequest = ::noOpDismissRequest,
            state = DownloadState.DOWNLOADING,
            progress = 0.65f,
            sizeDownloaded = "6.5MB",
            sizeTotal = "10.0MB"
        )
    }

    /**
     * Empty handlers for onConfirm and onDismissRequest. The sample progress of 0.65 matches 6.5MB
     * downloaded of 10.0MB total.
     */
    private fun noOpConfirm() {}
    private fun noOpDismissRequest() {}
}
