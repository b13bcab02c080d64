package com.ic.app

import android.util.Base64
import com.ic.c8557.com_97a.utils.MMKVUtils
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.StubServer

/** Domain selection against the server stand-in: .1 good, .2 good but slower, .3 answers code 500. */
@RunWith(RobolectricTestRunner::class)
class HostURLManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val h1 = "https://127.0.0.1/"
    private val h2 = "https://127.0.0.2/"
    private val h3 = "https://127.0.0.3/"

    private fun stub(cmd: String) = URL("https://127.0.0.1/__stub/$cmd").readText()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        stub("reset")
        HostURLManager.resetForTest()
        MMKVUtils.remove("CURRENT_URL") // MMKVUtils keeps its store across tests
        HostURLManager.setVerificationFallbackListener(null)
        HostURLManager.setHostChangeListener(null)
    }

    @After
    fun tearDown() {
        stub("reset")
    }

    @Test
    fun startVerifiesEveryCandidateAndTheFastestWins() {
        // Left by an earlier run: a malformed entry, the bad host first, the slow host before the fast one.
        MMKVUtils.putString("CURRENT_URL", "not_a_host,$h3,$h2,$h1")
        val changes = mutableListOf<Pair<String, String>>()
        HostURLManager.setHostChangeListener { old, new -> changes += old to new }
        assertEquals(h3, HostURLManager.getCurrentHost(app)) // what MainActivity loads at once

        runBlocking { HostURLManager.init(app) }
        // .3 failed the cache probe, the full scan ran, .1 beat .2 and the listener moved the page.
        assertTrue(HostURLManager.isVerify)
        assertEquals(h1, HostURLManager.currentHostOrNull())
        assertEquals(listOf(h3 to h1), changes)
        assertEquals("$h1,$h3,$h2", MMKVUtils.getString("CURRENT_URL"))
        assertTrue(HostURLManager.verifyFailedSummary()!!.contains("https://127.0.0.3"))
    }

    @Test
    fun firstStartThenFallbackUntilExhaustedWithOneTerminalReportPerMinute() {
        runBlocking { HostURLManager.init(app) }
        assertEquals(h1, HostURLManager.currentHostOrNull())
        assertEquals("$h1,$h2,$h3", MMKVUtils.getString("CURRENT_URL"))
        val encoded = Base64.encodeToString("$h1,$h2".toByteArray(), Base64.NO_WRAP)
        assertEquals("$h1,$h2", HostURLManager.decodeUrlIfNeeded(encoded))

        assertEquals(h2, HostURLManager.fallbackToNextHost())
        assertEquals(h3, HostURLManager.fallbackToNextHost())
        assertNull(HostURLManager.fallbackToNextHost())
        assertFalse(HostURLManager.isVerify)

        val t = System.currentTimeMillis()
        HostURLManager.reportTerminalFailure("webview_main_frame", "no host left")
        assertFalse(HostURLManager.markTerminalFailureReported(t + 59_999))
        assertTrue(HostURLManager.markTerminalFailureReported(System.currentTimeMillis() + 60_000))

        // The error page's reload clears the tried set, so the candidates come round again.
        HostURLManager.resetTriedHosts()
        assertEquals(h1, HostURLManager.fallbackToNextHost())

        // A new start once .1 fails: .2 wins though it answers slower than .1 did at the first start.
        stub("set?host=127.0.0.1&verify=fail")
        runBlocking { HostURLManager.init(app) }
        assertTrue(HostURLManager.isVerify)
        assertEquals(h2, HostURLManager.currentHostOrNull())
    }

    @Test
    fun noHostVerifiesThenTheFirstAnsweringUpdateUrlIsPassedOn() {
        val events = mutableListOf<String>()
        HostURLManager.setVerificationFallbackListener(object : HostURLManager.VerificationFallbackListener {
            override fun onAllHostsUnreachable() { events += "unreachable" }
            override suspend fun onUpdateUrlVerified(verifiedUpdateUrl: String) { events += verifiedUpdateUrl }
        })
        stub("set?host=127.0.0.1&verify=fail")
        stub("set?host=127.0.0.2&verify=fail")
        runBlocking { HostURLManager.init(app) }
        // The version check still answers on .2, the first update URL.
        assertEquals(listOf(h2), events)
        assertFalse(HostURLManager.isVerify)
    }
}
