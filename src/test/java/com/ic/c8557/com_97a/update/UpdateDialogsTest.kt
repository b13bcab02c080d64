/*
 * Drives every update and notice dialog variant in Compose under Robolectric at a fixed screen
 * size. updateDialogs pairs a label with a composable for each KC style, each IC background style
 * and the dark dialog. All of them read the shared state, progress and force fields; because these
 * are Compose state, changing one recomposes the dialog on screen. confirms and dismisses count
 * callback calls. The network type is set through the ConnectivityManager shadow before each
 * dialog is shown, because automatic download start depends on it. The last two tests cover the
 * URL opened by the DNS update dialog and the domain recheck run by the re-init dialog against the
 * stub server.
 */
package com.ic.c8557.com_97a.update

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ic.app.HostURLManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import stub.server.StubServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class UpdateDialogsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Makes a connected network of the given ConnectivityManager type the active one.
     */
    private fun network(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
    }

    /**
     * The back dispatcher is driven on the UI thread, where OnBackPressedDispatcher must be used.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private var state by mutableStateOf(DownloadState.NOT_STARTED)
    private var progress by mutableStateOf(0f)
    private var force by mutableStateOf(false)
    private var confirms = 0
    private var dismisses = 0

    /**
     * Built on each call, so a dialog recomposed after force changes receives the new value.
     */
    private fun info() = UpdateInfo("https://127.0.0.1/app.apk", 12, force)

    /**
     * The size texts are passed only while progress > 0, so "1.0MB / 2.0MB" can appear only after
     * progress is set.
     */
    private val updateDialogs: List<Pair<String, @Composable () -> Unit>> =
        DialogStyle.values().map { style ->
            "KC $style" to @Composable {
                KCUpdateDialog(info(), { dismisses++ }, { confirms++ }, downloadState = state, progress = progress,
                    downloadSize = if (progress > 0f) "1.0MB" else "", totalSize = if (progress > 0f) "2.0MB" else "", style = style)
            }
        } + UpdateDialogBackgroundStyle.values().map { style ->
            "IC $style" to @Composable {
                UpdateDialog(info(), { dismisses++ }, { confirms++ }, state, progress,
                    if (progress > 0f) "1.0MB" else "", if (progress > 0f) "2.0MB" else "", style)
            }
        } + ("Dark" to @Composable {
            DarkUpdateDialog(info(), { dismisses++ }, { confirms++ }, state, progress,
                if (progress > 0f) "1.0MB" else "", if (progress > 0f) "2.0MB" else "")
        })

    @Test
    fun updateDialogsStartDownloadShowProgressAndBlockBackWhenForced() {
        var shown by mutableStateOf(-1)
        // key(shown) drops the previous variant's remembered state when the index changes. Each
        // dialog then starts fresh, and its automatic start runs again.
        compose.setContent { if (shown >= 0) key(shown) { updateDialogs[shown].second() } }
        updateDialogs.indices.forEach { i ->
            val name = updateDialogs[i].first
            // Resets every shared field before each variant so that values and counts from the
            // previous one do not leak in.
            state = DownloadState.NOT_STARTED; progress = 0f; force = false; confirms = 0; dismisses = 0
            network(ConnectivityManager.TYPE_WIFI)
            shown = i
            compose.waitForIdle()
            // On Wi-Fi the download starts by itself.
            assertEquals(name, 1, confirms)
            state = DownloadState.DOWNLOADING; progress = 0.5f
            // onFirst is used in case a variant shows the size text in more than one node.
            compose.onAllNodesWithText("1.0MB / 2.0MB").onFirst().assertExists()
            back()
            // While not forced, back dismisses exactly once.
            assertEquals(name, 1, dismisses)
            force = true
            compose.waitForIdle()
            back()
            // Neither back nor a close mark that a forced update still shows dismisses it.
            compose.onAllNodes(hasText("\u2715") or hasContentDescription("Close")).run { fetchSemanticsNodes().indices.forEach { get(it).performClick() } }
            assertEquals("$name forced", 1, dismisses)
            // On mobile data nothing starts until the button is tapped.
            network(ConnectivityManager.TYPE_MOBILE)
            // Passing through COMPLETED and back to NOT_STARTED on mobile data must not confirm
            // again, so confirms stays at 1 until the button is tapped.
            state = DownloadState.COMPLETED
            compose.waitForIdle()
            state = DownloadState.NOT_STARTED
            compose.waitForIdle()
            assertEquals(name, 1, confirms)
            // IC variants label the button differently from the KC and Dark variants.
            compose.onNodeWithText(if (name.startsWith("IC")) "Update now" else "Click to download").performClick()
            assertEquals(name, 2, confirms)
        }
    }

    @Test
    fun noticeDialogsShowMessageAndBothButtons() {
        var back = 0; var confirm = 0; var dismiss = 0
        var shown by mutableStateOf(0)
        val dialogs: List<@Composable () -> Unit> = listOf(
            { NoticeDialog({ dismiss++ }, { confirm++ }, { back++ }, NoticeDialogStyle.RED, "Low balance", "Lobby", "Pay") },
            { NoticeDialog({ dismiss++ }, { confirm++ }, { back++ }, NoticeDialogStyle.BLUE, "Low balance", "Lobby", "Pay") },
            { DarkNoticeDialog({ dismiss++ }, { confirm++ }, { back++ }, "Low balance", "Lobby", "Pay") },
            { NoticeDialog({ dismiss++ }, { confirm++ }, { back++ }) },
            { DarkNoticeDialog({ dismiss++ }, { confirm++ }, { back++ }) }
        )
        // key(shown) gives each notice dialog fresh state when the index changes.
        compose.setContent { key(shown) { dialogs[shown]() } }
        dialogs.indices.forEach { i ->
            shown = i
            // The first three dialogs pass custom texts; the last two use the built-in defaults.
            val custom = i < 3
            compose.onNodeWithText(if (custom) "Low balance" else "Your balance is low. Recharge now?").assertExists()
            compose.onNodeWithText(if (custom) "Lobby" else "Return to lobby").performClick()
            compose.onNodeWithText(if (custom) "Pay" else "Recharge now").performClick()
            compose.onNodeWithContentDescription("Close").performClick()
            // Lobby, Pay and Close each fire exactly one callback: back, confirm and dismiss in
            // that order. Each count therefore equals the number of dialogs tested so far.
            assertEquals(listOf(i + 1, i + 1, i + 1), listOf(back, confirm, dismiss))
        }
    }

    @Test
    fun dnsUpdateDialogOpensOfficialUrlAndCloseFinishesActivities() {
        var dismissed = 0
        compose.setContent { DnsUpdateDialog(onDismissRequest = { dismissed++ }) }
        compose.onNodeWithText("Update now").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://127.0.0.1/", opened.dataString)
        back()
        assertEquals(1, dismissed)
        compose.onNodeWithContentDescription("Close").performClick()
        // Close finishes the activity rather than calling onDismissRequest, so dismissed stays at
        // 1.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun reInitDialogReloadRunsDomainCheckAgain() {
        StubServer.ensureStarted()
        var success = 0; var failed = 0
        compose.setContent { ReInitDialog({}, { success++ }, { failed++ }) }
        val hosts = listOf("127.0.0.1", "127.0.0.2", "127.0.0.3")
        try {
            // Makes verification fail on all three hosts so the repeated domain check cannot
            // succeed.
            hosts.forEach { URL("https://127.0.0.1/__stub/set?host=$it&verify=fail").readText() }
            compose.onNodeWithText("Reload").performClick()
            // The recheck runs asynchronously; waits up to 60 s for the single failure callback.
            compose.waitUntil(60_000) { failed == 1 }
            assertEquals(false, HostURLManager.isVerify)
        } finally {
            // Resetting in finally restores the stub for later tests even if an assertion fails.
            URL("https://127.0.0.1/__stub/reset").readText()
        }
        assertEquals(0, success)
    }
}
