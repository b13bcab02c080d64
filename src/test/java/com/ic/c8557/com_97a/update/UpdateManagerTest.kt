/*
 * Checks UpdateManager's failure paths. Each test enqueues a download, forces the shadow request
 * into an end state, advances the main looper, and then reads the Boolean passed to the callback.
 */
package com.ic.c8557.com_97a.update

import android.app.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The download manager ends with [status] and writes no file: nothing is installed. */
    private fun downloadEndingWith(status: Int): Boolean? {
        // Reset so the request just enqueued is always at index 0.
        ShadowDownloadManager.reset()
        // Stays null if the callback is never called.
        var result: Boolean? = null
        UpdateManager(app).downloadAndInstallApkWithProgress("https://127.0.0.1/app.apk", null) { result = it }
        // The inner shadowOf gives the shadow download manager, and the outer one gives the shadow
        // of its first request.
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).status = status
        // Three seconds of looper time let the app see the forced status.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // No install intent may follow either ending.
        assertNull(shadowOf(app).nextStartedActivity)
        return result
    }

    @Test
    fun failedOrEmptyDownloadReportsFailure() {
        assertEquals(false, downloadEndingWith(DownloadManager.STATUS_FAILED))
        // A successful status with no file written must also report false.
        assertEquals(false, downloadEndingWith(DownloadManager.STATUS_SUCCESSFUL))
    }

    @Test
    fun downloadStillRunningAfterFiveMinutesIsRemovedWithTheFailure() {
        ShadowDownloadManager.reset()
        var result: Boolean? = null
        UpdateManager(app).downloadAndInstallApkWithProgress("https://127.0.0.1/app.apk", null) { result = it }
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_RUNNING
        // 301 seconds is just past five minutes, so the timeout has elapsed while the request
        // still shows running.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS)
        assertEquals(false, result)
        // A count of 0 shows that the timed-out request was removed from the download manager.
        assertEquals(0, downloads.requestCount)
    }
}
