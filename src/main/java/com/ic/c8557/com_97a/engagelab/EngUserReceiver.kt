/*
 * Handles EngageLab push callbacks. Every callback only logs except a notification click, which
 * opens MainActivity and passes the notification's optional "route" extra on under
 * PushJsUtils.KEY_PUSH_ROUTE.
 */
package com.ic.c8557.com_97a.engagelab

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.engagelab.privates.common.component.MTCommonReceiver
import com.engagelab.privates.push.api.CustomMessage
import com.engagelab.privates.push.api.NotificationMessage
import com.ic.app.MainActivity
import com.ic.c8557.com_97a.utils.PushJsUtils

/**
 * EngageLab 消息接收器
 *
 * 接收推送与通知点击。
 */
class EngUserReceiver : MTCommonReceiver() {

    override fun onCustomMessage(context: Context, message: CustomMessage) {
        LogUtils.d(TAG, "onCustomMessage: ${message.content}")
    }

    override fun onNotificationArrived(context: Context, message: NotificationMessage) {
        LogUtils.d(TAG, "onNotificationArrived: ${message.messageId}")
    }

    override fun onNotificationClicked(context: Context, message: NotificationMessage) {
        // If the extras are missing, the safe call leaves route null, so the click still opens
        // MainActivity.
        val route = message.extras?.getString(KEY_ROUTE)
        LogUtils.d(TAG, "onNotificationClicked: ${message.messageId}, route=$route")
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because this context is not an Activity. CLEAR_TOP brings an
            // existing MainActivity to the front instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // A null or empty route adds no extra, so MainActivity opens with no push route.
            if (!route.isNullOrEmpty()) {
                putExtra(PushJsUtils.KEY_PUSH_ROUTE, route)
            }
        }
        context.startActivity(intent)
    }

    override fun onNotificationStatus(context: Context, status: Boolean) {
        LogUtils.d(TAG, "onNotificationStatus: $status")
    }

    override fun onConnectStatus(context: Context, status: Boolean) {
        LogUtils.d(TAG, "onConnectStatus: $status")
    }

    companion object {
        private const val TAG = "EngUserReceiver"
        /**
         * This is the key read from the notification extras, not the key written into the Intent.
         */
        private const val KEY_ROUTE = "route"
    }
}
