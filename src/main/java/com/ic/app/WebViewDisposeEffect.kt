/*
 * Compose dispose handler that destroys the WebView through agentWebManager, or through the
 * AgentWeb lifecycle when agentWebManager is null.
 */
package com.ic.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * WebView 清理
 */
class WebViewDisposeEffect(
    private val activity: MainActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.agentWebManager?.destroy() ?: activity.agentWeb?.webLifeCycle?.onDestroy()
    }
}
