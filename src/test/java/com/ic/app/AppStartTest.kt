package com.ic.app

import android.app.Activity
import android.os.Looper
import android.view.WindowManager
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.ic.c8557.com_97a.engagelab.EngagelabManager
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.web.WebViewPool
import com.ic.c8557.com_97a.web.X5KernelInfo
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Robolectric has already run App.onCreate (the manifest's Application) when each test starts. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun onCreateStartsTheServicesOfTheMainProcess() {
        assertTrue(app.isMainProcess())
        // OpenInstall answers on the main thread; even without an invite code the fetch counts as done.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MMKVUtils.getBoolean("getInviteCodeSuccess", false))
        // A first start on a device holding a code stores it; the next start does not fetch again.
        val openInstall = app.getSharedPreferences("openinstall", 0)
        MMKVUtils.remove("getInviteCodeSuccess")
        for (code in listOf("INV-1", "INV-2")) {
            openInstall.edit().putString("channelCode", code).commit()
            app.onCreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("INV-1", MMKVUtils.getString("inviteCode"))
        }

        // Blank keys: EngageLab is skipped, AppsFlyer stopped, Sentry skipped.
        assertEquals("", EngagelabManager.getRegistrationId(app))
        assertTrue(AppsFlyerLib.getInstance().isStopped)
        assertFalse(Sentry.isEnabled())
        assertFalse(App.fromK)

        // Firebase is up; the token itself needs Google Play services, which Robolectric lacks
        // (MISSING_INSTANCEID_SERVICE), so PushTest covers fcm_token through onNewToken.
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().options.applicationId)
        FirebaseMessaging.getInstance()
    }

    @Test
    fun everyActivityKeepsTheScreenOnWarmsThePoolAndProbesX5() {
        setField(X5KernelInfo, "probed", false)
        setField(X5KernelInfo, "attempts", 0)
        setField(WebViewPool, "INSTANCE", null)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(getField(WebViewPool.getInstance(), "isInitialized") as Boolean)
        assertTrue(getField(X5KernelInfo, "probed") as Boolean)
    }

    private fun field(owner: Any, name: String) =
        (owner.javaClass.declaredFields.firstOrNull { it.name == name }
            ?: owner.javaClass.declaringClass.getDeclaredField(name)).apply { isAccessible = true }

    private fun getField(owner: Any, name: String): Any? = field(owner, name).get(owner)

    private fun setField(owner: Any, name: String, value: Any?) = field(owner, name).set(owner, value)
}
