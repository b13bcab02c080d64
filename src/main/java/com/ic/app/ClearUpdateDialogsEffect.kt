/*
 * Compose dispose handler that nulls the activity's two update-dialog references when the effect
 * leaves composition.
 */
package com.ic.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * 清除更新对话框引用
 */
class ClearUpdateDialogsEffect(
    private val activity: MainActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.showUpdateDialog = null
        activity.showKCUpdateDialog = null
    }
}
