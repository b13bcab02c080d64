package com.ic.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stub.server.StubServer
import java.io.File
import java.time.Duration

/**
 * The start command (README), not a test of the suite: brings up the server stand-in, launches
 * App and MainActivity under Robolectric, prints what the app does and writes a PNG of the main
 * window to target/main-window.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun say(line: String) = println("[app] $line")

    // Counted waits: Robolectric's clock stands still while the looper is paused.
    private fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
        var left = timeoutMs / 50
        while (!done() && left-- > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun start() {
        // Frames advance with the clock only: the loading spinner animates forever.
        ShadowChoreographer.setPaused(true)
        StubServer.ensureStarted()
        say("server stand-in up on https://127.0.0.1, https://127.0.0.2, https://127.0.0.3")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.agentWebManager!!
        val webView = shadowOf(manager.getWebView()!!)
        say("MainActivity started; checking the domains")

        idleUntil(20_000) { webView.lastLoadedUrl != null }
        say("domain check done: verified=${HostURLManager.isVerify}, host chosen: ${HostURLManager.currentHostOrNull()}")
        val url = webView.lastLoadedUrl
        say("URL loaded in the main web view: $url")

        // The page loads and reports itself through the JS bridge, as the site does.
        webView.webViewClient.onPageStarted(manager.getWebView(), url, null)
        webView.webViewClient.onPageFinished(manager.getWebView(), url)
        say("JS sent to the page on page finished: ${webView.lastEvaluatedJavascript.trim().lines().first()} ...")
        manager.getJSInterface()!!.webLoadComplete()
        idleUntil(2_000) { !activity.loadingVisible.value }
        say("page reported webLoadComplete; full-screen loading visible: ${activity.loadingVisible.value}")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-window.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("main window (${bitmap.width}x${bitmap.height}) written to ${png.absolutePath}")
    }
}
