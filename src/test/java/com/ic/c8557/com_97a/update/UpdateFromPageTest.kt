/*
 * Drives the in-app update flow under Robolectric. A test hands update JSON to MainActivity's JS
 * bridge, checks the Compose dialog text, and then plays the download manager's part itself: it
 * fetches the APK bytes from the local stub server and writes them to the path the request names.
 * finishDownload and assertInstalled are shared by both tests. The first marks a request complete
 * and advances the main looper so that work the app posted there runs. The second checks the
 * install intent and that the saved file matches the served bytes. launch must run first, because
 * every helper reads the activity it sets and the download state it clears.
 */
package com.ic.c8557.com_97a.update

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ic.app.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import stub.server.StubServer
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

/** The page hands update info to the JS bridge of MainActivity, which shows the dialogs and downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class UpdateFromPageTest {
    /**
     * The rule is created empty because ActivityScenario launches the activity; the rule is used
     * only to find nodes and wait for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in launch; reading it before launch throws.
     */
    private lateinit var activity: MainActivity

    private fun json(version: Int, host: String = "127.0.0.1", force: Boolean = false) =
        """{"downloadUrl":"https://$host/app.apk","versionCode":$version,"forceUpdate":$force}"""

    /**
     * Makes ConnectivityManager report a connected network of the given type. The tests switch
     * between TYPE_MOBILE and TYPE_WIFI to choose whether the download waits for a click.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    /**
     * Each !! throws if the activity has not yet built its web manager or JS interface.
     */
    private val bridge get() = activity.agentWebManager!!.getJSInterface()!!
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    /**
     * The fixed file under the app's external Downloads folder; its name also ends the content URI
     * that assertInstalled expects.
     */
    private val savedApk get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk")

    /** Plays the download manager's part for download [id] to its end; gives the bytes saved. */
    private fun finishDownload(id: Long): ByteArray {
        val request = shadowOf(downloads.getRequest(id))
        // Reads the body from the stub server, as the real download manager would.
        val bytes = URL(request.uri.toString()).readBytes()
        // The destination must have been set by the app when it enqueued the request, otherwise !!
        // throws here.
        File(request.destination.path!!).writeBytes(bytes)
        // totalSize equal to bytesSoFar makes a query report the download as full.
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Four seconds of main-looper time run whatever the app scheduled to notice the new
        // status.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        return bytes
    }

    private fun assertInstalled(bytes: ByteArray) {
        // nextStartedActivity removes the intent it returns, so a second install check reads the
        // next one.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is expected to be exposed through the app's FileProvider under a "downloads"
        // path, not as a file URI.
        assertEquals("content://${app.packageName}.fileprovider/downloads/app_update.apk", install.dataString)
        assertArrayEquals(bytes, savedApk.readBytes())
    }

    @Before
    fun launch() {
        // Started before the activity, so requests to the loopback hosts used here are answered.
        StubServer.ensureStarted()
        // Clears requests left by earlier tests, so each test's first request is found at id 0.
        ShadowDownloadManager.reset()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Lets the first composition settle before a test queries nodes.
        compose.waitForIdle()
    }

    @Test
    fun checkUpdateShowsTheDialogOnlyForANewerVersion() {
        // On a mobile network a newer version only shows the dialog and waits for a click.
        network(ConnectivityManager.TYPE_MOBILE)
        // The app is versionCode 11.
        bridge.checkUpdate(json(11), "red")
        // The IC path with an older version 10 is expected to show nothing either.
        bridge.checkIcUpdate(json(10), "white")
        compose.onNodeWithText("New version found").assertDoesNotExist()
        bridge.checkUpdate(json(12), "blue")
        compose.onNodeWithText("New version found").assertExists()
        compose.onNodeWithText("Click to download").assertExists()
        // Still on mobile, the dialog alone has enqueued nothing.
        assertEquals(0, downloads.requestCount)
        // On Wi-Fi the IC dialog starts the download by itself.
        network(ConnectivityManager.TYPE_WIFI)
        // The same version 12 through the IC path, now on Wi-Fi.
        bridge.checkIcUpdate(json(12), "theme_4")
        // Lets the download start that the dialog triggers run before the count is read.
        compose.waitForIdle()
        assertEquals(1, downloads.requestCount)
        assertEquals("https://127.0.0.1/app.apk", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun updateDownloadsWithProgressThenInstallsAndANewOfferStartsOver() {
        // Mobile, so the download begins only when the button is clicked.
        network(ConnectivityManager.TYPE_MOBILE)
        bridge.checkUpdate(json(15), "blue")
        compose.onNodeWithText("Click to download").performClick()
        // Play the download manager's part.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://127.0.0.1/app.apk", request.uri.toString())
        // Reads the whole body first, so the test knows the total size before it reports a partial
        // download.
        val bytes = URL(request.uri.toString()).readBytes()
        request.totalSize = bytes.size.toLong()
        // If the APK were 1000 bytes, half would be 500 and the dialog should read "500B / 1000B".
        val half = bytes.size / 2
        File(request.destination.path!!).writeBytes(bytes.copyOf(half))
        request.bytesSoFar = half.toLong()
        request.status = DownloadManager.STATUS_RUNNING
        // One second of looper time is enough for the app to read the running status and show its
        // progress.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // onAllNodesWithText with onFirst is used because the label may match more than one node.
        compose.onAllNodesWithText("${half}B / ${bytes.size}B").onFirst().assertExists()
        // finishDownload overwrites the half file with the full body before the install is
        // checked.
        assertInstalled(finishDownload(0))
        compose.onAllNodesWithText("Download completed").onFirst().assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("New version found").assertDoesNotExist()

        // A newer offer starts over and downloads its own file.
        savedApk.writeText("left from the first offer")
        // The stale file just written must not be reused. A higher versionCode from another host
        // counts as a new offer, and the install check below compares the saved file with the
        // bytes served by 127.0.0.2.
        bridge.checkUpdate(json(16, "127.0.0.2", force = true), "black")
        compose.onNodeWithText("Click to download").performClick()
        // The first offer's request stays in the shadow, so the new one is the second.
        assertEquals(2, downloads.requestCount)
        assertEquals("https://127.0.0.2/app.apk", shadowOf(downloads.getRequest(1)).uri.toString())
        assertInstalled(finishDownload(1))
        // The same offer again keeps what was downloaded.
        bridge.checkUpdate(json(16, "127.0.0.2", force = true), "black")
        // The repeated offer is expected to open straight in the completed state.
        compose.onAllNodesWithText("Download completed").onFirst().assertExists()
    }
}
