package com.ic.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import com.ic.c8557.com_97a.utils.MMKVUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.server.StubServer
import java.net.URL

/** MainActivity's jobs, from the app's start under Robolectric against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This rule launches nothing itself; it finds the Compose content of the activity that launch
     * builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * These getters read the controller again on each use, so they follow whichever activity the
     * last launch built; !! fails at once if the activity has no web manager yet.
     */
    private val manager get() = activity.agentWebManager!!
    private val web get() = shadowOf(manager.getWebView()!!)
    private val bridge get() = manager.getJSInterface()!!

    private fun stub(cmd: String) = URL("https://127.0.0.1/__stub/$cmd").readText()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the UI thread run until [done]; the domain check runs on IO threads. */
    private fun await(done: () -> Boolean) {
        // At most 200 rounds of 25 ms, about five seconds, before the assertion fails.
        var left = 200
        while (!done() && left-- > 0) {
            idle()
            // A real sleep gives the IO threads time to work; idle only drains the main looper.
            Thread.sleep(25)
        }
        // done is checked once more, so a condition that turns true on the last round still
        // passes.
        assertTrue("timed out", done())
    }

    /** The page calls the bridge from the web view's own thread. */
    private fun fromPage(call: () -> Unit) {
        // join makes the bridge call finish before idle runs whatever it posted to the UI thread.
        Thread(call).apply { start() }.join()
        idle()
    }

    /** The domain check run again off the UI thread, which it may call back on while [await] idles it. */
    private fun checkAgain() = Thread { runBlocking { HostURLManager.init(activity) } }.start()

    private fun launch(intent: Intent? = null) {
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // setup takes the activity through create, start, resume and visible, which starts the
        // domain check.
        controller.setup()
        await { web.lastLoadedUrl != null }
    }

    /** The loaded page finishes and reports itself, as the site does. */
    private fun pageLoads() {
        // Reports the finish on the URL actually loaded, then sends the page's own load signal
        // through the bridge.
        web.webViewClient.onPageFinished(manager.getWebView(), web.lastLoadedUrl)
        fromPage { bridge.webLoadComplete() }
    }

    /**
     * Marked as main frame, so the activity's client treats the error as a failed page.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // Order matters: the stub must be up before it can be reset, and the manager and store are
        // cleared so that a host chosen in an earlier test cannot win here.
        stub("reset")
        HostURLManager.resetForTest()
        MMKVUtils.clearAll() // MMKVUtils keeps its store across tests
    }

    @After
    fun tearDown() {
        stub("reset")
        // Destroyed so that its compose views leave the registry the next test's compose rule reads.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun launchLoadsTheChosenHostBehindTheLoadingScreen() {
        launch()
        // All three stubs answer and .1 is fastest, so .1 is loaded and stored first, followed by
        // the others.
        assertEquals("https://127.0.0.1/", web.lastLoadedUrl)
        assertEquals("https://127.0.0.1/,https://127.0.0.2/,https://127.0.0.3/", MMKVUtils.getString("CURRENT_URL"))
        assertTrue(activity.loadingVisible.value)
        compose.onNodeWithText("check url").assertExists()

        // onPageFinished alone keeps the loading screen until the page reports it has loaded.
        web.webViewClient.onPageFinished(manager.getWebView(), web.lastLoadedUrl)
        idle()
        assertTrue(activity.loadingVisible.value)
        fromPage { bridge.webLoadComplete() }
        assertFalse(activity.loadingVisible.value)
        compose.onNodeWithText("check url").assertDoesNotExist()
    }

    @Test
    fun hostChangesReloadTheWebViewAndAFailedPageMovesToTheNextHost() {
        launch()
        // Re-checking the domains (as the error page's reload does) with the loaded host now failing.
        stub("set?host=127.0.0.1&verify=fail")
        // The check runs on its own thread, and await drives the UI thread until the host change
        // reloads .2.
        checkAgain()
        await { web.lastLoadedUrl == "https://127.0.0.2/" }

        // The main page fails to load: each untried host in the stored order (winner first), then none left.
        for (next in listOf("https://127.0.0.1/", "https://127.0.0.3/")) {
            // With .2 loaded, a failed page moves to .1 and then to .3; a null error is accepted.
            web.webViewClient.onReceivedError(manager.getWebView(), mainFrameRequest(web.lastLoadedUrl), null)
            assertEquals(next, web.lastLoadedUrl)
        }
        // No untried host is left, so the page stays on .3 and the manager drops its verified
        // flag.
        web.webViewClient.onReceivedError(manager.getWebView(), mainFrameRequest(web.lastLoadedUrl), null)
        assertEquals("https://127.0.0.3/", web.lastLoadedUrl)
        assertFalse(HostURLManager.isVerify)
    }

    @Test
    fun unreachableHostsShowTheReInitDialogAndAHijackVerdictTheDnsDialog() {
        // .1 fails verification and .2 and .3 are set down, so no host verifies and the
        // network-failure dialog appears.
        listOf("127.0.0.1" to "fail", "127.0.0.2" to "down", "127.0.0.3" to "down").forEach { (h, v) -> stub("set?host=$h&verify=$v") }
        launch()
        compose.onNodeWithText(activity.getString(R.string.network_request_failed)).assertExists()

        stub("reset")
        // After the reset every host answers again; the reload button reruns the check, which
        // verifies .1 and hides the dialog.
        compose.onNodeWithText(activity.getString(R.string.reload)).performClick()
        await { HostURLManager.isVerify && !activity.reInitVisible.value }
        assertEquals("https://127.0.0.1/", web.lastLoadedUrl)

        // Only the verification fails; the version-check URL still answers: the DNS update dialog.
        listOf("127.0.0.1", "127.0.0.2", "127.0.0.3").forEach { stub("set?host=$it&verify=fail") }
        // Clears the manager's state from the successful check, so the next run starts fresh.
        HostURLManager.resetForTest()
        checkAgain()
        // No host verifies but the version check answers, and that verdict opens the DNS update
        // dialog.
        await { activity.dnsUpdateVisible.value }
        compose.onNodeWithText(activity.getString(R.string.dns_update_title)).assertExists()
    }

    @Test
    fun backGoesBackWhereThePageAllowsItElseAsksToExit() {
        launch()
        // With history present, the first back goes back in the page, counted once.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        // Once the page disables back, back no longer calls goBack even though history remains;
        // the exit dialog opens instead.
        fromPage { bridge.disabledBack() }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        compose.onNodeWithText(activity.getString(R.string.exit_app_message)).assertExists()
        // Cancel closes the dialog and leaves the activity running.
        compose.onNodeWithText(activity.getString(R.string.cancel)).performClick()
        compose.onNodeWithText(activity.getString(R.string.exit_app_message)).assertDoesNotExist()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // waitForIdle lets the confirm click take effect before the test checks that the activity
        // is finishing.
        compose.onNodeWithText(activity.getString(R.string.confirm)).performClick()
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatingIconFromThePageDragsAndOpensItsJumpUrl() {
        launch()
        // The page has loaded, yet the icon stays absent until both keys arrive.
        pageLoads()
        compose.onNodeWithContentDescription("suspend_icon_0").assertDoesNotExist()
        fromPage {
            // Saving the icon URL and the jump URL through the bridge shows the floating icon,
            // described as suspend_icon_0.
            bridge.saveClientData("SUSPEND_ICON_URL", "https://127.0.0.1/icon.png")
            bridge.saveClientData("SUSPEND_JUMP_URL", "https://127.0.0.1/promo")
        }
        val icon = compose.onNodeWithContentDescription("suspend_icon_0")
        // A swipe down must move the icon's top edge.
        val top = icon.getUnclippedBoundsInRoot().top
        icon.performTouchInput { swipeDown() }
        assertNotEquals(top, icon.getUnclippedBoundsInRoot().top)

        icon.performClick()
        // A tap opens the jump URL in a view intent.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://127.0.0.1/promo", opened.dataString)
    }

    @Test
    fun pushRouteReachesThePageOnceItHasLoaded() {
        // The route extra is held back until the page has loaded.
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("route", "/promo/1"))
        assertFalse(web.lastEvaluatedJavascript.orEmpty().contains("onPushRoute"))
        pageLoads()
        assertTrue(web.lastEvaluatedJavascript.contains("onPushRoute('/promo/1')"))

        // A notification tapped while the app runs: push_route wins over route.
        controller.newIntent(Intent().putExtra("push_route", "/vip").putExtra("route", "/other"))
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("onPushRoute('/vip')"))
    }

    @Test
    fun notificationPermissionResultGoesBackToThePage() {
        launch()
        fromPage { bridge.requestNotificationPermission() }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Request code 1002 with result -1 (denied) makes the page hear 'false'.
        activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("onNotificationPermissionResult('false')"))

        // With the permission already granted, the bridge answers 'true' without a new permission
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fromPage { bridge.requestNotificationPermission() }
        assertTrue(web.lastEvaluatedJavascript.contains("onNotificationPermissionResult('true')"))
    }

    @Test
    fun fileChooserResultReachesThePage() {
        launch()
        var chosen: Array<Uri>? = null
        // Null chooser params are accepted; the picker is started for a result with code 1001.
        web.webChromeClient!!.onShowFileChooser(manager.getWebView(), ValueCallback { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        val file = Uri.parse("content://docs/1")
        // An OK result carrying one Uri reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(file, chosen!!.single())
    }
}
