/*
 * Passes host-verification callbacks on to MainActivity. When every host is unreachable, it
 * reports a terminal failure and shows the fallback dialog on the UI thread. When an update URL
 * verifies, it runs the local update check on the main dispatcher.
 */
package com.ic.app

import com.blankj.utilcode.util.ThreadUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 域名验证监听器实现
 */
class MainActivityVerificationListener(private val activity: MainActivity) : HostURLManager.VerificationFallbackListener {

    override fun onAllHostsUnreachable() {
        // Both callbacks do nothing once the web page has finished loading.
        if (activity.agentWebManager?.getJSInterface()?.getWebLoadComplete() == true) return
        // 所有域名都不可达，上报失败并在主线程显示提示对话框
        HostURLManager.reportTerminalFailure(
            stage = "all_hosts_unreachable",
            message = "所有域名均不可达，进入 DNS 检测/网络校验兜底"
        )
        ThreadUtils.runOnUiThread { showUnreachableFallbackDialog(activity) }
    }

    override suspend fun onUpdateUrlVerified(updateUrl: String) {
        if (activity.agentWebManager?.getJSInterface()?.getWebLoadComplete() == true) return
        withContext(Dispatchers.Main) {
            activity.checkLocalUpdate(updateUrl)
        }
    }

    /**
     * 显示域名不可达时的自定义提示对话框
     */
    private fun showUnreachableFallbackDialog(activity: MainActivity) {
        activity.showUnreachableFallbackDialog()
    }
}
