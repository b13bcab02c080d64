package com.ic.c8557.com_97a.update

import androidx.compose.runtime.Composable

/**
 * Pre-computed composable singletons for [DarkNoticeDialog].
 */
internal object DarkNoticeDialogSingletons {

    /** Dialog with no-op callbacks; the remaining parameters use their defaults. */
    val lambda1: @Composable () -> Unit = {
        DarkNoticeDialog(onDismissRequest = ::noOpAction1, onConfirm = ::noOpAction2, onBack = ::noOpAction3)
    }

    /**
     * Empty handlers for onDismissRequest, onConfirm and onBack, so every button in this dialog does
     * nothing.
     */
    private fun noOpAction1() {}
    private fun noOpAction2() {}
    private fun noOpAction3() {}
}
