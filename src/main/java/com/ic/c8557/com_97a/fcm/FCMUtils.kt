package com.ic.c8557.com_97a.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.ic.app.CallbackAdapter
import com.ic.app.MainActivity
import com.ic.app.R
import com.ic.c8557.com_97a.utils.MMKVUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * FCM（Firebase Cloud Messaging）工具类
 * 提供 FCM 推送消息相关的功能，包括主题订阅、Token 管理、通知显示等
 */
object FCMUtils {

    private const val TAG = "FCMUtils"

    // 消息 ID 计数器，用于生成唯一的通知 ID（线程安全）
    private val messageId = AtomicInteger()

    /**
     * 显示本地通知（私有方法）
     *
     * 点击通知后打开 MainActivity。
     *
     * @param context 上下文
     * @param title 通知标题
     * @param message 通知内容
     */
    private fun showNotification(context: Context, title: String, message: String) {
        // 创建 Intent，用于点击通知后启动 MainActivity
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with an identical Intent means all these notifications share one
        // PendingIntent. FLAG_IMMUTABLE gives the explicit mutability required when targeting
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // 获取默认通知渠道 ID
        val channelId = context.getString(R.string.default_notification_channel_id)
        // 获取默认通知铃声
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // 构建通知
        val notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
            setSmallIcon(R.drawable.home_icon)
            setContentTitle(title)
            setContentText(message)
            setAutoCancel(true) // 点击后自动取消
            setSound(defaultSoundUri) // 设置通知铃声
            setContentIntent(pendingIntent) // 设置点击 Intent
        }

        // 获取 NotificationManager 系统服务
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 创建通知渠道
        val channel = NotificationChannel(
            channelId,
            context.getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel whose ID already exists does not duplicate it, so this runs before
        // every notify without side effects. On Android 8 and later the channel must exist before
        // notify or nothing is shown.
        notificationManager.createNotificationChannel(channel)

        // 显示通知，使用唯一的通知 ID
        notificationManager.notify(messageId.incrementAndGet(), notificationBuilder.build())
    }

    /**
     * 发送通知到主题
     *
     * 在本地显示一条标题带“本地测试”前缀的通知。
     *
     * @param topic 主题名称
     * @param title 通知标题
     * @param message 通知内容
     * @param data 附加数据 Map，可选
     */
    fun sendMessageToTopic(context: Context, topic: String, title: String, message: String, data: Map<String, String> = emptyMap()) {
        showNotification(context, "本地测试: $title", message)
    }

    /**
     * 发送本地测试通知（不通过远程服务器）
     *
     * 直接在本地显示通知，用于测试。
     *
     * @param context 上下文
     * @param title 通知标题
     * @param message 通知内容
     * @param data 附加数据 Map，可选
     */
    fun sendLocalTestNotification(
        context: Context,
        title: String,
        message: String,
        data: Map<String, String> = emptyMap()
    ) {
        // 为本地测试消息占用一个消息 ID
        messageId.incrementAndGet()
        // Because of the extra increment above, IDs skip one. With the counter at 4, 5 is taken
        // here and the notification is posted as 6.
        showNotification(context, title, message)
    }

    /**
     * 获取 FCM Token
     *
     * 优先返回本地缓存的 Token；没有缓存时异步获取设备的 FCM 注册令牌并缓存。
     * 如果获取失败，将调用回调函数并传入 null。
     *
     * @param callback 回调函数，接收 Token 字符串，失败时为 null
     */
    fun getToken(callback: (String?) -> Unit) {
        // An empty cached value means nothing is stored. A cached token reaches callback
        // synchronously on the calling thread. A fetched one arrives later in the Task listener.
        val cachedToken = MMKVUtils.getString("fcm_token", "")
        if (cachedToken.isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result
                        // Cached only on success, so a failed fetch is retried on the next call.
                        MMKVUtils.putString("fcm_token", token)
                        callback(token)
                    } else {
                        Log.e(TAG, "获取FCM令牌失败", task.exception)
                        callback(null)
                    }
                }
        } else {
            callback(cachedToken)
        }
    }

    /**
     * 删除 FCM Token
     *
     * 异步删除设备的 FCM 注册令牌，删除后设备将无法接收推送消息，
     * 直到重新获取 Token。删除后会清除本地缓存。
     *
     * @param callback 回调函数，参数为是否成功
     */
    fun deleteToken(callback: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The cache is cleared only after a successful delete. On failure, getToken keeps
                // returning the old cached token.
                MMKVUtils.remove("fcm_token")
                callback(true)
            } else {
                Log.e(TAG, "删除FCM令牌失败", task.exception)
                callback(false)
            }
        }
    }

    /**
     * 订阅 FCM 主题
     *
     * 订阅指定主题后，可以接收该主题的推送消息。
     * 异步操作，失败时会记录错误日志。
     *
     * @param topic 主题名称
     */
    fun subscribeTopic(topic: String) {
        // Fire-and-forget: failures are only logged. Use the callback overload to react to them.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(CallbackAdapter(topic, 2))
    }

    @JvmStatic
    fun subscribeTopicCompleted(topic: String, task: Task<*>) {
        if (!task.isSuccessful) {
            Log.e(TAG, "订阅主题失败: $topic", task.exception)
        }
    }

    /**
     * 取消订阅 FCM 主题（带回调）
     *
     * 取消订阅后，将不再接收该主题的推送消息。
     * 异步操作，通过回调函数返回成功或失败的结果。
     *
     * @param topic 主题名称
     * @param callback 回调函数，参数为是否成功（true 成功，false 失败）
     */
    fun unsubscribeTopic(topic: String, callback: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(true)
            } else {
                Log.e(TAG, "取消订阅主题失败: $topic", task.exception)
                callback(false)
            }
        }
    }

    /**
     * 订阅 FCM 主题（带回调）
     *
     * 订阅指定主题后，可以接收该主题的推送消息。
     * 异步操作，通过回调函数返回成功或失败的结果。
     *
     * @param topic 主题名称
     * @param callback 回调函数，参数为是否成功（true 成功，false 失败）
     */
    fun subscribeTopic(topic: String, callback: (Boolean) -> Unit) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(true)
            } else {
                Log.e(TAG, "订阅主题失败: $topic", task.exception)
                callback(false)
            }
        }
    }

    /**
     * 取消订阅 FCM 主题
     *
     * 取消订阅后，将不再接收该主题的推送消息。
     * 异步操作，失败时会记录错误日志。
     *
     * @param topic 主题名称
     */
    fun unsubscribeTopic(topic: String) {
        // Fire-and-forget counterpart of the callback overload. Failures only reach the log.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(CallbackAdapter(topic, 3))
    }

    @JvmStatic
    fun unsubscribeTopicCompleted(topic: String, task: Task<*>) {
        if (!task.isSuccessful) {
            Log.e(TAG, "取消订阅主题失败: $topic", task.exception)
        }
    }
}
