/*
 * Turns incoming FCM messages into system notifications that open MainActivity, optionally
 * carrying a route extra, and handles token refreshes by storing the token and forwarding it to
 * the web layer through PushTokenDispatcher when a MainActivity instance exists. onMessageReceived
 * chooses title, body and route, then sendNotification derives a notification ID, builds a
 * PendingIntent, makes sure the channel exists and posts the notification.
 */
package com.ic.c8557.com_97a.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.LogUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ic.app.MainActivity
import com.ic.app.R
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.PushJsUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * FCM 消息服务
 *
 * 负责接收 Firebase 推送消息，展示通知栏通知，并在 token 刷新时本地保存并通知 H5 层。
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LogUtils.d(TAG, "From: ${remoteMessage.from}, data: ${remoteMessage.data}")

        val notification = remoteMessage.notification
        val data = remoteMessage.data

        // 没有可用于系统通知的内容时直接忽略
        if (notification == null && data["title"].isNullOrEmpty() && data["message"].isNullOrEmpty()) {
            return
        }

        // Each field falls back in order: the notification payload, then the data map, then a
        // fixed text, so a data-only message with just "message" set is shown under the title
        // "Notification".
        val title = notification?.title ?: data["title"] ?: "Notification"
        val body = notification?.body ?: data["message"] ?: "you have a message"
        val route = PushJsUtils.extractRoute(data::get)
        val messageId = remoteMessage.messageId

        // 发送系统通知（由系统通知栏展示）
        sendNotification(title, body, route, messageId)
    }

    override fun onNewToken(token: String) {
        LogUtils.d(TAG, "Refreshed token: $token")
        val activity: MainActivity? = MainActivity.getInstance()
        // The token is always persisted; the JS bridge is built only when a MainActivity instance
        // is available, and it routes the script through runOnUiThread into loadjsCall.
        PushTokenDispatcher.dispatch(token, ::sendRegistrationToServer, activity?.let {
            object : PushTokenDispatcher.UiBridge {
                override fun runOnUi(action: () -> Unit) { it.runOnUiThread(action) }
                override fun evaluate(script: String) { it.loadjsCall(script) }
            }
        })
    }

    // ------------------------------------------------------------------ //
    // 通知构建

    /**
     * 构建并发送通知栏通知。
     *
     * @param title     通知标题
     * @param body      通知正文
     * @param route     深链路由路径（可选），点击后跳转到指定页面
     * @param messageId FCM 消息 ID，用作通知 ID，同一 ID 会覆盖旧通知
     */
    private fun sendNotification(title: String, body: String, route: String? = null, messageId: String? = null) {
        // The same messageId always yields the same ID, so a repeated message replaces its
        // notification; a hash of 0 or a missing messageId takes the next counter value instead.
        val notificationId = if (messageId != null) {
            val hash = messageId.hashCode()
            if (hash == 0) NOTIFY_ID_SEQ.incrementAndGet() else hash
        } else {
            NOTIFY_ID_SEQ.incrementAndGet()
        }

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (!route.isNullOrEmpty()) {
            intent.putExtra(PushJsUtils.KEY_PUSH_ROUTE, route)
        }
        // Using notificationId as the request code keeps PendingIntents for different
        // notifications distinct, so each keeps its own route extra; FLAG_UPDATE_CURRENT refreshes
        // extras when the same ID is reused.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = getString(R.string.default_notification_channel_id)
        // Runs before every post; creating a channel whose ID already exists does not add a second
        // channel.
        ensureNotificationChannel(channelId)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.home_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)

        val notification = builder.build()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The system keys a notification by tag plus ID, with messageId as the tag, so
        // counter-based notifications have a null tag.
        manager.notify(messageId, notificationId, notification)
    }

    // ------------------------------------------------------------------ //
    // 渠道管理

    /**
     * 确保通知渠道存在。
     */
    private fun ensureNotificationChannel(channelId: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        manager.createNotificationChannel(channel)
    }

    // ------------------------------------------------------------------ //
    // Token 保存

    private fun sendRegistrationToServer(token: String) {
        // Stored under one fixed key, so each refresh overwrites the previous token.
        MMKVUtils.putString("fcm_token", token)
        LogUtils.d(TAG, "FCM token saved: $token")
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"

        /** 无法从 messageId 得到通知 ID 时使用的自增 ID */
        private val NOTIFY_ID_SEQ = AtomicInteger(1)
    }
}
