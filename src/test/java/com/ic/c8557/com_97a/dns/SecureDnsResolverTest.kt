/*
 * Tests the DoH resolver behind SecureHttpClient against the local StubServer. One test sends a
 * real request through the shared client and then makes direct lookups. Their outcome depends on
 * the answer cache, the failure cache and which DoH servers the stub reports as down. The other
 * test checks the selection rule of selectFastestDoH without any network. setUp and tearDown reset
 * the stub and clear the DNS cache, so each test starts with no cached answers or failures.
 */
package com.ic.c8557.com_97a.dns

import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.StubServer

/** DoH through the servers of R.string.dohServers: the stand-in on 127.0.0.1 and 127.0.0.2. */
@RunWith(RobolectricTestRunner::class)
class SecureDnsResolverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getByName("127.0.0.1")

    /**
     * Sends a control command to the stub server. "set?host=...&verify=down" takes one DoH server
     * down, and "reset" brings all of them back.
     */
    private fun stub(cmd: String) = URL("https://127.0.0.1/__stub/$cmd").readText()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        stub("reset")
        SecureHttpClient.clearDnsCache()
    }

    @After
    fun tearDown() {
        stub("reset")
        SecureHttpClient.clearDnsCache()
    }

    @Test
    fun clientResolvesThroughDohWithAnswerAndFailureCaches() {
        val request = Request.Builder().url("https://localhost/").build()
        // This request resolves localhost through DoH and fills the answer cache, which the later
        // lookup reads while both servers are down.
        val page = SecureHttpClient.getInstance(app).newCall(request).execute().use { it.body!!.string() }
        assertTrue(page.contains("Site page on 127.0.0.1"))

        val resolver = SecureHttpClient.getDnsResolver(app)
        stub("set?host=127.0.0.1&verify=down")
        stub("set?host=127.0.0.2&verify=down")
        assertEquals(listOf(loopback), resolver.lookup("localhost")) // answer cache, no server up

        // Only the cache is cleared and both servers are still down, so this lookup fails and
        // records a failure.
        SecureHttpClient.clearDnsCache()
        assertThrows(UnknownHostException::class.java) { resolver.lookup("localhost") }
        stub("reset")
        // Failure cache: the servers answer again, but the recent failure still stands.
        assertThrows(UnknownHostException::class.java) { resolver.lookup("localhost") }

        SecureHttpClient.clearDnsCache()
        stub("set?host=127.0.0.1&verify=down")
        assertEquals(listOf(loopback), resolver.lookup("localhost")) // the other server answers
    }

    @Test
    fun firstNonEmptyAnswerWinsWhateverTheListOrder() {
        val fast = InetAddress.getByName("127.0.0.9")
        // "slow" answers after 2 s, "empty" answers at once with nothing, and "fast" answers after
        // 100 ms. Expecting fast's list shows two things: an empty answer is skipped, and the
        // earliest non-empty answer wins even though it is last in the list.
        val answer = SecureDnsResolver.selectFastestDoH(listOf("slow", "empty", "fast")) { server ->
            when (server) {
                "slow" -> { Thread.sleep(2_000); listOf(loopback) }
                "empty" -> emptyList()
                else -> { Thread.sleep(100); listOf(fast) }
            }
        }
        assertEquals(listOf(fast), answer)
    }
}
