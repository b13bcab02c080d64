/*
 * Tests the X5 game page as the app reaches it. open starts MainActivity, calls its bridge's
 * toGameWebview, and builds X5GameWebViewActivity from the intent MainActivity started, so every
 * test runs the real hand-over. Helpers walk the view tree to find the X5 view, the Compose roots
 * and the dialogs stacked on the page, and they click Compose nodes through their semantics.
 * Sentry is initialized per test with a beforeSend that records each event and drops it, so load
 * reports can be checked by their tags; tearDown closes Sentry so the setup does not carry into
 * the next test.
 */
package com.ic.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ic.app.ui.BottomWebDialog
import com.ic.app.ui.FloatingDrawer
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.web.WebViewPool
import com.tencent.smtt.sdk.WebView
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class X5GameWebViewActivityTest {
    // Compose runs on the rule's test clock (the loading spinner's endless animation would never let the looper idle).
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Lives on the first stub host, which is also the host the SSL checks treat as the game's own.
     */
    private val game = "https://127.0.0.1/game"
    /**
     * A copy-on-write list lets the test read events while Sentry callbacks append to it.
     */
    private val events = CopyOnWriteArrayList<SentryEvent>()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // Reset for each test; tests that need the drawer or the sheet set it to true after this.
        App.fromK = false
    }

    @After
    fun tearDown() = Sentry.close()

    /**
     * idleFor moves the looper clock forward by ms and runs whatever falls due; 0 runs only what
     * is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The page asks the bridge for a game; the X5 page is then built from the Intent MainActivity started. */
    private fun open(orientation: String = "landscape"): ActivityController<X5GameWebViewActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "PG" becomes the platformCode that the recharge sheet later puts in its URL.
        main.agentWebManager!!.getJSInterface()!!.toGameWebview("PG", game, orientation)
        val intent = shadowOf(main).nextStartedActivity
        // Fails early if the bridge started anything other than the game activity.
        assertEquals(X5GameWebViewActivity::class.java.name, intent.component!!.className)
        // waitForIdle lets the page's Compose content settle before the tests inspect it.
        return Robolectric.buildActivity(X5GameWebViewActivity::class.java, intent).setup().also { compose.waitForIdle() }
    }

    /**
     * A depth-first list of the view and all its descendants, with the view itself first.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T> View.find(): List<T> = tree().filterIsInstance<T>()

    /**
     * single() fails unless the window holds exactly one X5 WebView.
     */
    private fun Activity.x5(): WebView = window.decorView.find<WebView>().single()

    /** Clicks the Compose node under [root] that shows [label] (text or content description), or the first clickable one. */
    private fun click(root: ViewGroup, label: String? = null) {
        // single() needs exactly one Compose root under root, so pass the dialog or drawer view
        // rather than a whole window.
        val owner = root.find<ViewRootForTest>().single().semanticsOwner
        // Merged nodes are used, so a button's text counts as its own label. The first clickable
        // node whose text or content description equals label wins, or the first clickable node
        // when label is null.
        val node = owner.getAllSemanticsNodes(mergingEnabled = true).first { n ->
            val texts = n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
            SemanticsActions.OnClick in n.config && (label == null || label in texts)
        }
        // Invokes the onClick action on the UI thread instead of sending touches, then lets
        // Compose settle.
        compose.runOnUiThread { node.config[SemanticsActions.OnClick].action!!.invoke() }
        compose.waitForIdle()
    }

    private fun captureSentry() = Sentry.init { o: SentryOptions ->
        o.dsn = "https://key@127.0.0.1/1"
        // Returning null drops the event after it is recorded, so nothing is sent.
        o.beforeSend = SentryOptions.BeforeSendCallback { e, _ -> events += e; null }
    }

    /**
     * Each game-load report as a (stage, sample_class) pair, in capture order.
     */
    private fun stages() = events.filter { it.getTag("phase") == "game_load" }.map { it.getTag("stage") to it.getTag("sample_class") }

    @Test
    fun openLoadsTheGameWithOrientationAndInsets() {
        val activity = open().get()
        assertEquals(game, shadowOf(activity.x5().view).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The loading cover stays until the page reports its finish.
        assertTrue(activity.isLoadingShowing())
        // The content column is padded by the system bars, and at the bottom by the keyboard when taller.
        val content = activity.root().getChildAt(0)
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        // Example: the bars give top 40 and bottom 20; the keyboard's 300 is taller than 20, so
        // the bottom padding becomes 300.
        assertEquals(listOf(40, 300), listOf(content.paddingTop, content.paddingBottom))
    }

    @Test
    fun pageEventsAreMonitoredAndReported() {
        captureSentry()
        val activity = open().get()
        val view = activity.x5().view
        val client = shadowOf(view).webViewClient
        // Eight seconds with no first paint yield exactly one critical x5_game_no_first_paint
        // report.
        idle(8_000)
        assertEquals(listOf("x5_game_no_first_paint" to "critical"), stages())
        // Commit and finish mark the page as painted and loaded, which hides the loading cover.
        client.onPageCommitVisible(view, game)
        client.onPageFinished(view, game)
        idle(12_000)
        assertEquals(1, stages().size) // the page finished before the 20 s load time-out
        assertFalse(activity.isLoadingShowing())
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(game)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A 502 on the main frame is reported at once as a critical stage named after the status.
        client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertEquals("x5_game_http_error_502" to "critical", stages().last())
        // SSL errors: a script on another host is a sub-resource's, one on the game's host the main frame's
        // (after the 502 only counted, in the next event's extras).
        val cancelled = object : SslErrorHandler() {}
        val cert = SslCertificate("127.0.0.1", "ca", "", "")
        // The script's host differs from the game's, so this is a sub-resource error sampled as
        // high_freq.
        client.onReceivedSslError(view, cancelled, SslError(SslError.SSL_UNTRUSTED, cert, "https://cdn.other.example/lib.js"))
        assertEquals("x5_game_subresource_error" to "high_freq", stages().last())
        // Same host with a query string, so this is a main-frame error; it is counted, but its own
        // report is not checked.
        client.onReceivedSslError(view, cancelled, SslError(SslError.SSL_UNTRUSTED, cert, "$game?g=1"))
        // true means the exit was handled; the report takes did_crash from the detail.
        assertTrue(client.onRenderProcessGone(view, object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertEquals(listOf("x5_game_render_gone", "true"), listOf(events.last().getTag("stage"), events.last().getTag("did_crash")))
        // Two main-frame errors (the 502 and the second SSL error) and one sub-resource error,
        // carried as extras of the render-gone report.
        assertEquals(listOf("2", "1"), listOf("main_frame_error_count", "subresource_error_count").map { events.last().getExtra(it) })
        assertTrue(activity.isFinishing)
    }

    private fun Activity.root() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun ViewGroup.top() = getChildAt(childCount - 1) as ViewGroup

    @Test
    fun drawerOpensTheHomeAndWalletNotices() {
        // fromK and the blue style are set before open, so the page is built with them.
        App.fromK = true
        MMKVUtils.putString("KC_STYLE", "blue")
        val activity = open().get()
        val root = activity.root()
        val drawer = root.find<FloatingDrawer>().single()
        // The number of views on the page before any notice, to see a notice's view come and go.
        val views = root.childCount
        // Home: the close icon dismisses the notice.
        click(drawer); click(drawer, "Return to lobby")
        // The notice is added as one more child on top of the page.
        assertEquals(views + 1, root.childCount)
        click(root.top(), "Close")
        assertEquals(views, root.childCount)
        // Wallet: "recharge now" opens the site's recharge page in the bottom sheet, in portrait.
        click(drawer); click(drawer, "Recharge now")
        // The notice's own button, on the topmost child, opens the bottom sheet.
        click(root.top(), "Recharge now")
        val page = root.find<BottomWebDialog>().single().find<android.webkit.WebView>().single()
        // The sheet loads the site's recharge route with the platform code given to toGameWebview.
        assertTrue(shadowOf(page).lastLoadedUrl!!.endsWith("/#/wallet/recharge?isIframe=true&platformCode=PG"))
        // The sheet forces portrait while it is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Home again: "return to lobby" leaves the game page.
        click(drawer); click(drawer, "Return to lobby")
        // The home notice's button closes the game page.
        click(root.top(), "Return to lobby")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bottomSheetChoosesAFileAndDismisses() {
        App.fromK = true
        MMKVUtils.putString("KC_STYLE", "red")
        // "auto" orientation, so closing the sheet later restores SENSOR.
        val controller = open(orientation = "auto")
        val activity = controller.get()
        val (sheet, page) = openSheet(activity)
        val root = activity.root()
        val chosen = mutableListOf<List<Uri>?>()
        // Calls the sheet page's file chooser and returns the launch it caused.
        val choose = {
            shadowOf(page).webChromeClient!!.onShowFileChooser(page, ValueCallback { chosen += it?.toList() }, object : android.webkit.WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            shadowOf(activity).nextStartedActivityForResult
        }
        val request = choose()
        // The sheet starts its own OPEN_DOCUMENT intent with code 2001, not the GET_CONTENT intent
        // the params would build.
        assertEquals(listOf(2001, Intent.ACTION_OPEN_DOCUMENT), listOf(request.requestCode, request.intent.action))
        // The result is delivered while the page is paused, as it is when a real picker is on top,
        // and must still reach the sheet.
        controller.pause() // the picker covers the page; the sheet stays while the chooser is open
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        controller.resume()
        assertEquals(listOf(Uri.parse("content://pics/1")), chosen.single())
        // A picker that answers OK without a file still ends the page's file input.
        shadowOf(activity).receiveResult(choose().intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf(listOf(Uri.parse("content://pics/1")), null), chosen)
        sheet.dismiss()
        // 400 ms lets the dismiss animation end and the sheet leave the view tree.
        idle(400)
        assertTrue(root.find<BottomWebDialog>().isEmpty())
        // Closing the sheet restores the orientation that "auto" stands for.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    private fun openSheet(activity: X5GameWebViewActivity): Pair<BottomWebDialog, android.webkit.WebView> {
        // Shows the wallet notice directly, without the drawer, then presses its recharge button.
        activity.showWalletNoticeDialog()
        compose.waitForIdle()
        click(activity.root().top(), "Recharge now")
        val sheet = activity.root().find<BottomWebDialog>().single()
        // The sheet's page is a platform WebView, not an X5 one.
        return sheet to sheet.find<android.webkit.WebView>().single()
    }

    @Test
    fun bottomSheetTrustsOnlyItsOwnSite() {
        App.fromK = true
        val activity = open().get()
        val page = openSheet(activity).second
        // The recharge page's origin: its scheme and host with path "/", no query and no fragment.
        val own = Uri.parse(shadowOf(page).lastLoadedUrl).buildUpon().path("/").fragment(null).clearQuery().build()
        // An https page in the sheet may not load http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.settings.mixedContentMode)
        // Camera or microphone: granted to the recharge site, denied to another one.
        val answers = mutableListOf<String>()
        // The foreign origin comes first, then the site's own, so the answers arrive in that
        // order.
        for (origin in listOf(Uri.parse("https://other.example/"), own)) {
            shadowOf(page).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = origin
                override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "grant ${origin.host}" }
                override fun deny() { answers += "deny ${origin.host}" }
            })
        }
        assertEquals(listOf("deny other.example", "grant ${own.host}"), answers)
        // The bridge saves data and opens payment links only for the recharge site's own pages.
        val js = shadowOf(page).getJavascriptInterface("AndroidJS") as BottomWebDialog.JSInterface
        for (url in listOf(own.toString(), "https://other.example/pay")) {
            // onPageStarted sets which page the bridge checks for the calls that follow.
            shadowOf(page).webViewClient.onPageStarted(page, url, null)
            js.saveClientData("sheet_key", url)
            js.callPay("upi://pay?pa=x")
        }
        // Only the value saved on the site's own page is kept; the save from the foreign page is
        // ignored.
        assertEquals(own.toString(), MMKVUtils.getString("sheet_key", ""))
        assertEquals("upi://pay?pa=x", shadowOf(activity).nextStartedActivity.dataString)
        // One payment intent in all: the call from the foreign page started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadsSaveImagesOrOpenLinks() {
        val activity = open().get()
        val listener = shadowOf(activity.x5().view).downloadListener!!
        // A PNG image as a data URL, the form a page's download passes in.
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        // The gallery entry the image goes to (Robolectric has no media provider).
        val saved = ByteArrayOutputStream()
        // The Uri the test expects the first gallery insert to get; bytes written there land in
        // saved.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        // The image is decoded and saved to the gallery, and a toast shows once the main thread
        // runs.
        listener.onDownloadStart(png, "ua", "", "image/png", 0)
        idle()
        assertEquals("Saved successfully", toastText())
        assertTrue(saved.size() > 0)
        // Invalid Base64 fails to decode and shows the failure toast.
        listener.onDownloadStart("data:image/png;base64,@@@", "ua", "", "image/png", 0)
        idle()
        assertEquals("Download failed", toastText())
        // An ordinary link is handed to another app through a view intent.
        listener.onDownloadStart("https://127.0.0.1/app.apk", "ua", "", "application/vnd.android.package-archive", 10)
        assertEquals("https://127.0.0.1/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        // A link that no app opens, or none at all, fails with a message.
        shadowOf(activity.application).checkActivities(true)
        // A blob link that no app opens, and a null URL, both end in the failure toast.
        for (url in listOf("blob:https://127.0.0.1/f", null)) {
            // Clears the previous toast so the check reads this round's toast.
            ShadowToast.reset()
            listener.onDownloadStart(url, "ua", "", "application/pdf", 1)
            idle()
            assertEquals("Download failed", toastText())
        }
    }

    private fun toastText(): String? =
        ShadowToast.getTextOfLatestToast()?.toString() ?: ShadowToast.getLatestToast()?.view?.find<TextView>()?.firstOrNull()?.text?.toString()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pauseKeepsASnapshotThatCoversTheResumeUntilDrawn() {
        val controller = open()
        val root = controller.get().root()
        // Pausing keeps a picture of the page.
        controller.pause()
        idle()
        controller.resume()
        // The overlay is the one ImageView added directly under the root.
        val overlay = root.find<ImageView>().single { it.parent === root }
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNotNull(overlay.drawable)
        // After 1.5 s the page has drawn again and the overlay is hidden.
        idle(1_500)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun backClosesTheGameAndReturnsItsViewToThePool() {
        val controller = open()
        val activity = controller.get()
        val x5 = activity.x5()
        val root = activity.root()
        val views = root.childCount
        // With a notice showing, the first back closes it and the second finishes the page.
        activity.showHomeNoticeDialog()
        compose.waitForIdle()
        back(activity)
        assertEquals(views, root.childCount) // the first back only closes the notice
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
        // Destroying the activity detaches the X5 view from the page.
        controller.pause().stop().destroy()
        assertNull(x5.parent)
        // 600 ms lets the view's return to the pool complete.
        idle(600)
        val pool = WebViewPool.getInstance()
        // Takes two views so the returned one is among them whatever the pool's order, then gives
        // both back for later tests.
        val taken = List(2) { pool.acquireWebView() }
        assertTrue(taken.any { it === x5 })
        taken.forEach(pool::releaseWebView)
    }

    private fun back(activity: Activity) {
        // A full back press, down then up; idle runs whatever it posts.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }
}
