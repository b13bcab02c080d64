/*
 * Exercises the app's push paths under Robolectric. The FCM service turns a data message into a
 * notification with a tap intent. Token updates are stored in MMKV and passed to the loaded page
 * as a JavaScript call. Topic subscribe and unsubscribe report through their listeners. An
 * EngageLab click broadcast starts MainActivity with the route. Each test drives the component
 * directly and then inspects the shadowed notification manager, web view, log or started
 * activities.
 */
package com.ic.c8557.com_97a.fcm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.engagelab.privates.common.component.MTCommonReceiver
import com.google.firebase.messaging.RemoteMessage
import com.ic.app.MainActivity
import com.ic.app.R
import com.ic.c8557.com_97a.engagelab.EngUserService
import com.ic.c8557.com_97a.utils.MMKVUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fcmMessageShowsANotificationThatOpensTheRoute() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The message carries both "route" and "push_route". The tap intent is expected to hold
        // "/promo", so push_route takes precedence over route.
        service.onMessageReceived(RemoteMessage.Builder("to").setMessageId("m-1")
            .addData("title", "Hi").addData("message", "Body").addData("route", "/old").addData("push_route", "/promo").build())
        // Nothing to show: no notification block, title or message.
        service.onMessageReceived(RemoteMessage.Builder("to").addData("route", "/x").build())

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also proves that the second message, which has only a route, posted no
        // notification.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), shown.channelId)
        assertEquals("Hi", shown.extras.getString("android.title"))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/promo", tap.getStringExtra("push_route"))
    }

    @Test
    fun newTokenIsStoredAndToldToThePage() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("tok-1")
        assertEquals("tok-1", MMKVUtils.getString("fcm_token"))

        StubServer.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            Thread { service.onNewToken("tok'2") }.apply { start() }.join()
            shadowOf(Looper.getMainLooper()).idle()
            // The apostrophe in "tok'2" checks that the token is escaped as \' inside the
            // single-quoted JS argument.
            assertEquals("javascript:window.androidBridge && window.androidBridge.onPushTokenChanged && window.androidBridge.onPushTokenChanged('tok\\'2')",
                shadowOf(activity.agentWebManager!!.getWebView()!!).lastEvaluatedJavascript)
        }
        // The stored value keeps the raw apostrophe; only the JavaScript string is escaped.
        assertEquals("tok'2", MMKVUtils.getString("fcm_token"))
    }

    @Test
    fun topicSubscriptionsCompleteThroughTheirListener() {
        // Both calls complete asynchronously, and each listener writes one line under the FCMUtils
        // tag.
        FCMUtils.subscribeTopic("bad topic")
        FCMUtils.unsubscribeTopic("bad topic")
        val deadline = System.currentTimeMillis() + 10_000
        fun logged() = ShadowLog.getLogsForTag("FCMUtils").map { it.msg }
        // Polls for up to 10 s, idling the main looper each round so listener callbacks posted
        // there can run. It stops as soon as two lines are logged.
        while (logged().size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The lines are compared as a set, so the order in which the two listeners finish does not
        // matter.
        assertEquals(setOf("订阅主题失败: bad topic", "取消订阅主题失败: bad topic"), logged().toSet())
    }

    @Test
    fun engageLabClickOpensMainActivityWithTheRoute() {
        // Delivers a notification-click event the way the EngageLab SDK does, limited to this
        // package, with the route in the extras bundle.
        app.sendBroadcast(Intent(MTCommonReceiver.ACTION_USER_RECEIVER).setPackage(app.packageName)
            .putExtra(MTCommonReceiver.EXTRA_EVENT, MTCommonReceiver.EVENT_NOTIFICATION_CLICKED)
            .putExtra(MTCommonReceiver.EXTRA_MESSAGE_ID, "e-1")
            .putExtra(MTCommonReceiver.EXTRA_EXTRAS, Bundle().apply { putString("route", "/vip") }))
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("/vip", opened.getStringExtra("push_route"))
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Checks that the manifest resolves the USER_SERVICE action to EngUserService in this
        // package.
        val service = Intent("com.engagelab.privates.intent.USER_SERVICE").setPackage(app.packageName)
        assertEquals(EngUserService::class.java.name, app.packageManager.resolveService(service, 0)!!.serviceInfo.name)
    }
}
