/*
 * Exercises MainActivity's AndroidJS bridge under Robolectric. launch starts the activity, and
 * each test then calls bridge methods directly or through fromPage. Results are read from the
 * shadow web view (last loaded URL, last evaluated JavaScript, back calls, background colour),
 * from started intents, from MMKV values or from shown dialogs and toasts. Work that ends on a
 * background thread is waited for with await, which runs the main looper for up to five seconds.
 * Google and LINE sign-in are finished by feeding the shadow activity a result intent shaped as
 * the libraries' own activities return it.
 */
package com.ic.c8557.com_97a.web

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.WindowManager.LayoutParams
import android.webkit.WebSettings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.ic.app.MainActivity
import com.ic.app.X5GameWebViewActivity
import com.ic.c8557.com_97a.update.DialogStyle
import com.ic.c8557.com_97a.update.UpdateDialogBackgroundStyle
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.ThemeColors
import com.linecorp.linesdk.auth.LineLoginApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import java.io.ByteArrayOutputStream

/** The page calls MainActivity's AndroidJS bridge; each test reads what comes back to the page or the app. */
@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {
    /**
     * Empty because ActivityScenario launches the activity; the rule is used only to find Compose
     * nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val bridge get() = activity.agentWebManager!!.getJSInterface()!!
    /**
     * The shadow web view records loads, evaluated JavaScript, back navigation and settings for
     * the assertions.
     */
    private val web get() = shadowOf(activity.agentWebManager!!.getWebView()!!)
    /**
     * A 4×4 PNG as a data URL, Base64 encoded without line breaks. The share test expects a
     * decoded width of 4.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { "data:image/png;base64," + Base64.encodeToString(it, Base64.NO_WRAP) }

    /**
     * Runs every task already due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Removes and returns the next started intent, or null if none was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /** Calls the bridge on another thread, as the web view's JavaBridge thread does, then lets the UI thread run. */
    private fun fromPage(call: () -> Unit) {
        // join makes the call finish before idle runs what it posted to the UI thread.
        Thread(call).apply { start() }.join()
        idle()
    }

    /** Lets the UI thread run until [done], for work that finishes on a background thread (sign-in services). */
    private fun await(done: () -> Boolean) {
        // Wall-clock deadline. If done never becomes true, the loop simply ends and the next
        // assertion fails instead.
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            // The pause gives background threads time to post their results.
            Thread.sleep(20)
        }
    }

    private fun awaitStartedForResult(): ShadowActivity.IntentForResult {
        // Peeking does not remove the intent, so the call that follows still returns it.
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult
    }

    @Before
    fun launch() {
        StubServer.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        idle()
    }

    @Test
    fun clientDataRoundTrips() {
        // Saving and then clearing a key returns "" rather than null.
        bridge.saveClientData("WEB_USER_ID", "u-1")
        assertEquals("u-1", bridge.getClientData("WEB_USER_ID"))
        bridge.clearInfo("WEB_USER_ID")
        assertEquals("", bridge.getClientData("WEB_USER_ID"))
        // A value saved under an empty key is not expected to be readable.
        bridge.saveClientData("", "x")
        assertEquals("", bridge.getClientData(""))
    }

    @Test
    fun deviceAndAppInfo() {
        // Only a non-empty ID is required here; its source is covered in DeviceChecksTest.
        assertTrue(bridge.getDeviceId().isNotEmpty())
        val info = JSONObject(bridge.getAppinfo())
        assertEquals(app.packageName, info.getString("packageName"))
        assertEquals("1.1.1", info.getString("versionName"))
        // No AppsFlyer dev key: no id to give.
        assertEquals("", bridge.getAppsFlyerUID())

        // Invite code: asked once from OpenInstall, then kept.
        app.getSharedPreferences("openinstall", 0).edit().putString("channelCode", "ch-9").commit()
        // The flag is reset so the invite code is fetched again. preInviteCode gives "0" while the
        // fetch is pending, and "" once getInviteCode has succeeded.
        MMKVUtils.putBoolean("getInviteCodeSuccess", false)
        assertEquals("0", bridge.preInviteCode())
        // The fetch finishes on the main looper, so it must run before the code is read.
        idle()
        assertEquals("ch-9", bridge.getInviteCode())
        assertEquals("", bridge.preInviteCode())

        MMKVUtils.putString("SCHEME_INFO", "a=1")
        MMKVUtils.putString("SCHEME_INFO_WEB", "b=2")
        assertEquals("a=1", bridge.getSchemeInfo())
        // The first read returns "b=2" and the next returns "", so reading the value also clears
        // it.
        assertEquals("b=2", bridge.getSchemeInfoAll())
        assertEquals("", bridge.getSchemeInfoAll())
        // Reads a string resource by name; an unknown name gives "".
        assertEquals("https://127.0.0.1/", bridge.getStringXmlConfig("officialUrl"))
        assertEquals("", bridge.getStringXmlConfig("no_such_setting"))

        // The start is done once the domain check has ended and the main URL loads; a new launch starts over.
        await { web.lastLoadedUrl != null }
        assertTrue(bridge.getAppInitState())
        // The domain check ends on the UI thread, which runs only when this test lets it.
        val next = Robolectric.buildActivity(MainActivity::class.java).create()
        val nextBridge = next.get().agentWebManager!!.getJSInterface()!!
        assertFalse(nextBridge.getAppInitState())
        await { shadowOf(next.get().agentWebManager!!.getWebView()!!).lastLoadedUrl != null }
        assertTrue(nextBridge.getAppInitState())
        // Destroyed so the second activity does not outlive the test.
        next.destroy()
    }

    @Test
    fun navigationOpensTargetsAndSetsTheWindow() {
        // The one-argument form sends orientation "auto".
        bridge.toGameWebview("https://127.0.0.1/game")
        var game = started()
        assertEquals(X5GameWebViewActivity::class.java.name, game.component!!.className)
        assertEquals("https://127.0.0.1/game", game.getStringExtra("url"))
        assertEquals("auto", game.getStringExtra("orientation"))
        // The two-argument form sends an empty orientation.
        bridge.toGameWebview("PG", "https://127.0.0.1/g2")
        assertEquals("", started().getStringExtra("orientation"))
        bridge.toGameWebview("PG", "https://127.0.0.1/g3", "landscape")
        game = started()
        assertEquals("https://127.0.0.1/g3", game.getStringExtra("url"))
        assertEquals("landscape", game.getStringExtra("orientation"))
        assertEquals("PG", game.getStringExtra("platformCode"))
        // Opening a game sets the return flag and stores the button text "Home".
        assertTrue(activity.isReturningFromGameWebview)
        assertEquals("Home", MMKVUtils.getString("game_button_text"))
        // An empty platform code starts nothing.
        bridge.toGameWebview("", "https://127.0.0.1/g4", "auto")
        assertNull(started())

        bridge.callPay("https://127.0.0.1/recharge")
        assertEquals(Uri.parse("https://127.0.0.1/recharge"), started().data)
        bridge.openGooglePlay("com.example.game")
        val market = started()
        assertEquals("market://details?id=com.example.game", market.dataString)
        assertEquals("com.android.vending", market.`package`)

        // Back key: toLandscape/disabledBack keep the web view from going back, toPortrait/enabledBack allow it.
        web.setCanGoBack(true)
        bridge.toLandscape()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        // While locked, the back key shows the exit prompt instead of going back.
        assertTrue(activity.exitVisible.value)
        // Hidden again so the next check starts from false.
        activity.exitVisible.value = false
        bridge.toPortrait()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.exitVisible.value)

        // Both modes are expected to keep the keyboard hidden at first, differing only in pan
        // versus resize.
        bridge.setSoftInputPan()
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN or LayoutParams.SOFT_INPUT_STATE_HIDDEN, activity.window.attributes.softInputMode)
        bridge.setSoftInputResize()
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE or LayoutParams.SOFT_INPUT_STATE_HIDDEN, activity.window.attributes.softInputMode)
    }

    @Test
    fun clipboardAndImageShareThroughTheFileProvider() {
        bridge.writeClipboard("code-123")
        assertEquals("code-123", bridge.getClipboardText())

        // The image is expected to be written to the cache directory as a share_ file and sent
        // through the FileProvider inside a chooser intent.
        bridge.share("Title", "Text", png)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", send.type)
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT))
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // single fails if there is not exactly one share_ file.
        val file = activity.cacheDir.listFiles()!!.single { it.name.startsWith("share_") }
        // Compares only the part before the first path segment, which is the scheme and the
        // FileProvider authority.
        assertEquals("content://${app.packageName}.fileprovider", image.toString().substringBefore("/" + image.pathSegments[0]))
        assertEquals(file.name, image.lastPathSegment)
        assertEquals(4, BitmapFactory.decodeFile(file.path).width)
        // An image that does not decode cancels the share.
        bridge.share("Title", "Text", "not*base64")
        assertNull(started())

        // The app's own package always counts as installed.
        assertTrue(bridge.isAppInstalled(app.packageName))
        assertFalse(bridge.isAppInstalled("com.example.not.installed"))
    }

    @Test
    fun googleLoginReturnsTheIdTokenToThePage() {
        // An empty client ID is refused.
        assertFalse(bridge.startGoogleLogin(""))
        assertTrue(bridge.startGoogleLogin("client-1.apps.googleusercontent.com"))
        // The library's account picker (its sign-in service is not here): answer as it would.
        var picker = awaitStartedForResult()
        // The bridge is expected to start the picker with request code 9001.
        assertEquals(9001, picker.requestCode)
        // Builds the account with the library's zaa factory. The ID token "id-token-1" is what the
        // page should receive.
        val account = GoogleSignInAccount.zaa("gid-1", "id-token-1", "a@example.com", "A", null, null, null,
            Long.MAX_VALUE / 1000, "obf", HashSet<Scope>())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals("javascript:window.androidBridge.onLoginByAndroid('id-token-1')", web.lastEvaluatedJavascript)
        // The signed-in email is kept in MMKV under google_accounts.
        assertTrue(MMKVUtils.getString("google_accounts").contains("a@example.com"))

        // The user closes the account picker.
        assertTrue(bridge.startGoogleLogin("client-1.apps.googleusercontent.com"))
        picker = awaitStartedForResult()
        // A cancelled picker returns an empty token to the page, not a failure of another kind.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED,
            Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.CANCELED)))
        assertEquals("javascript:window.androidBridge.onLoginByAndroid('')", web.lastEvaluatedJavascript)
    }

    @Test
    fun lineLoginReturnsItsResultFailureIncluded() {
        // An empty channel ID reports failure to the page at once, without starting a login.
        bridge.startLineLogin("")
        assertEquals("javascript:window.androidBridge.callLineData(false, null)", web.lastEvaluatedJavascript)

        bridge.startLineLogin("chan-1")
        // Read at once, without await: the LINE login intent is expected to be started
        // synchronously.
        var login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LineLoginApi.ACTION_LOGIN, login.intent.action)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent()
            .putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "at-1").putExtra(LineLoginApi.EXTRA_ID_TOKEN, "idt-1")
            .putExtra(LineLoginApi.EXTRA_USER_ID, "U1").putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, "Lin")
            .putExtra(LineLoginApi.EXTRA_PICTURE_URL, "https://127.0.0.1/p.png"))
        // The result is handed to the page only after background work, so the test waits for the
        // success callback.
        await { web.lastEvaluatedJavascript.contains("callLineData(true") }
        val js = web.lastEvaluatedJavascript
        // Takes the JSON object between "callLineData(true, " and the final parenthesis.
        val data = JSONObject(js.substringAfter("callLineData(true, ").removeSuffix(")"))
        assertEquals("idt-1", data.getString("idToken"))
        assertEquals("https://127.0.0.1/p.png", data.getString("pictureUrl"))
        assertEquals("at-1", data.getString("accessToken"))
        // The nonce placed in the login intent must come back unchanged in the result.
        assertEquals(login.intent.getStringExtra(LineLoginApi.EXTRA_NONCE), data.getString("nonce"))

        bridge.startLineLogin("chan-1")
        login = shadowOf(activity).nextStartedActivityForResult
        // A cancelled login also ends with callLineData(false, null).
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("javascript:window.androidBridge.callLineData(false, null)", web.lastEvaluatedJavascript)
    }

    @Test
    fun pushTokenAndNotificationPermission() {
        // No EngageLab app key configured: no registration id until the SDK has started.
        assertEquals("", bridge.getEngagelabToken())

        // Robolectric reports notifications as enabled until the shadow is changed.
        assertTrue(bridge.hasNotificationPermission())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(bridge.hasNotificationPermission())
    }

    @Test
    fun updateStyleSwitchesDialogsAndThemeColors() {
        // The version is below the app's versionCode 11, so only the style changes; theme_4 maps
        // to the BLACK background style.
        bridge.checkIcUpdate("""{"downloadUrl":"https://127.0.0.1/app.apk","versionCode":5}""", "theme_4")
        assertEquals(UpdateDialogBackgroundStyle.BLACK, activity.icStyle.value)
        // Version data that does not parse goes to Crashlytics; the style still applies.
        fromPage { bridge.checkUpdate("not json", "blue") }
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").last().msg.contains("tag=checkUpdatekc"))
        assertEquals(DialogStyle.BLUE, activity.uiStyle.value)
        // The style is saved under KC_STYLE, and the theme colour and the web view background
        // follow it.
        assertEquals("blue", MMKVUtils.getString("KC_STYLE"))
        assertEquals("#080229", ThemeColors.primaryHex())
        // The background is the theme's primary colour with full alpha.
        assertEquals(0xFF080229.toInt(), web.backgroundColor)

        // Version 12 with forceUpdate shows the dialog, and the black style sets an opaque black
        // background.
        fromPage { bridge.checkUpdate("""{"downloadUrl":"https://127.0.0.1/app.apk","versionCode":12,"forceUpdate":true}""", "black") }
        compose.onNodeWithText("New version found").assertExists()
        assertEquals(DialogStyle.BLACK, activity.uiStyle.value)
        assertEquals(0xFF000000.toInt(), web.backgroundColor)
        // The page switching KC_STYLE alone also switches the theme colour.
        bridge.saveClientData("KC_STYLE", "red")
        assertEquals(0xFF240100.toInt(), ThemeColors.primary())
    }

    @Test
    fun alertFromTheBridgeThreadShowsOnTheUiThread() {
        // The alert is called from a non-UI thread, so the bridge must move it to the UI thread
        // before a dialog can show.
        fromPage { bridge.alert("Hello") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Hello", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun httpsPagesLoadNoPlainHttpContent() {
        // The web view is expected never to load plain HTTP content into a page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.agentWebManager!!.getWebView()!!.settings.mixedContentMode)
    }

    @Test
    fun downloadNoAppOpensFailsWithoutCrashing() {
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the download path must handle that failure.
        shadowOf(app).checkActivities(true)
        // A blob URL and a null URL must both end in the failure toast without crashing.
        web.downloadListener.onDownloadStart("blob:https://127.0.0.1/f", "ua", "", "application/pdf", 1)
        web.downloadListener.onDownloadStart(null, "ua", "", "application/pdf", 1)
        // Lets the toast post before it is read.
        idle()
        assertEquals("Download failed", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
