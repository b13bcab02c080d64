package com.ic.c8557.com_97a.update

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    private fun json(version: Int) = """{"downloadUrl":"https://127.0.0.1/app.apk","versionCode":$version,"forceUpdate":false}"""

    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    private val bridge get() = activity.agentWebManager!!.getJSInterface()!!

    @Before
    fun launch() {
        StubServer.ensureStarted()
        ShadowDownloadManager.reset()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    @Test
    fun checkUpdateShowsTheDialogOnlyForANewerVersion() {
        network(ConnectivityManager.TYPE_MOBILE)
        // The app is versionCode 11.
        bridge.checkUpdate(json(11), "red")
        bridge.checkIcUpdate(json(10), "white")
        compose.onNodeWithText("New version found").assertDoesNotExist()
        bridge.checkUpdate(json(12), "blue")
        compose.onNodeWithText("New version found").assertExists()
        compose.onNodeWithText("Click to download").assertExists()
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun updateDownloadsWithProgressThenInstallsThroughFileProvider() {
        network(ConnectivityManager.TYPE_WIFI)
        bridge.checkIcUpdate(json(12), "theme_4")
        compose.waitForIdle()
        // On Wi-Fi the dialog starts the download by itself: play the download manager's part.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://127.0.0.1/app.apk", request.uri.toString())
        val bytes = URL(request.uri.toString()).readBytes()
        val dest = File(request.destination.path!!)
        request.totalSize = bytes.size.toLong()
        val half = bytes.size / 2
        dest.writeBytes(bytes.copyOf(half))
        request.bytesSoFar = half.toLong()
        request.status = DownloadManager.STATUS_RUNNING
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.onNodeWithText("${half}B / ${bytes.size}B").assertExists()
        dest.writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.onNodeWithText("Update now").assertExists()

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://${app.packageName}.fileprovider/downloads/app_update.apk", install.dataString)
        assertArrayEquals(bytes, File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk").readBytes())
    }
}
