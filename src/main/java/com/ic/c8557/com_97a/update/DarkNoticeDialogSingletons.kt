package com.ic.c8557.com_97a.update

import androidx.compose.runtime.Composable

/**
 * Pre-computed composable singletons for [DarkNoticeDialog].
 */
internal object DarkNoticeDialogSingletons {

    /** Dialog with no-op callbacks; the remaining parameters use their defaults. */
    val noOpDialog: @Composable () -> Unit = {
        DarkNoticeDialog(onDismissRequest = ::noOpDismissRequest, onConfirm = ::noOpConfirm, onBack = ::noOpBack)
    }

    /**
     * Empty handlers for onDismissRequest, onConfirm and onBack, so every button in this dialog does
     * nothing.
     */
    private fun noOpDismissRequest() {}
    private fun noOpConfirm() {}
    private fun noOpBack() {}
}
