/*
 * Checks what SentryUtils reports actually reach Sentry once SentryReportPolicy has filtered them.
 * The real SDK is started with a DSN pointing at a local HttpServer, and the envelopes it uploads
 * are parsed. The receiver appends each event item to events. sent() flushes the SDK and drains
 * that list, so each assertion sees only events from the calls since the previous drain. start
 * resets the policy's state before init so sampling and rate counts do not carry over between
 * tests, and stop closes the SDK before stopping the server.
 */
package com.ic.c8557.com_97a.sentry

import com.ic.app.CallbackAdapter
import com.sun.net.httpserver.HttpServer
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.AndroidLogger
import io.sentry.android.core.SentryAndroid
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * io.sentry's real client started as App.initSentry starts it (SentryAndroid.init with
 * CallbackAdapter -> App.configureSentry, whose beforeSend is SentryReportPolicy), with a DSN
 * on this machine: the events it uploads are read back from a local receiver.
 */
@RunWith(RobolectricTestRunner::class)
class SentryReportingTest {
    /**
     * A copy-on-write list is used because the server handler adds events on its own thread while
     * the test reads and clears them.
     */
    private val events = CopyOnWriteArrayList<JSONObject>()
    private lateinit var receiver: HttpServer

    @Before
    fun start() {
        SentryReportPolicy.resetForTest()
        // Port 0 lets the OS pick a free port; the DSN below is built from the port actually
        // bound.
        receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val raw = ex.requestBody.readBytes()
                // The SDK may gzip the envelope, so the body is decompressed when the header says
                // so.
                val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
                // An envelope is newline-separated: each item header line is followed by its
                // payload line. When a header has type "event", the next line is parsed as the
                // event.
                val lines = String(body).split('\n')
                lines.forEachIndexed { i, line ->
                    if (line.startsWith("{") && JSONObject(line).optString("type") == "event") events += JSONObject(lines[i + 1])
                }
                // Replies 200 with no body (length -1) so the SDK counts the upload as accepted.
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            start()
        }
        val dsn = "http://key@127.0.0.1:${receiver.address.port}/1"
        SentryAndroid.init(RuntimeEnvironment.getApplication(), AndroidLogger(), CallbackAdapter(dsn, 0))
        SentryUtils.markEnabled()
        SentryUtils.startNetworkWatch()
    }

    @After
    fun stop() {
        Sentry.close()
        receiver.stop(0)
    }

    private fun sent(): List<JSONObject> {
        // Waits up to 5 s for queued events to be uploaded before reading what arrived.
        Sentry.flush(5_000)
        return events.toList().also { events.clear() }
    }

    /**
     * The null fallback makes a missing tag return null, which lets assertions check that a tag
     * was removed.
     */
    private fun JSONObject.tag(key: String): String? = optJSONObject("tags")?.optString(key, null)

    @Test
    fun stageReportsSendBreadcrumbsAlwaysAndEventsAtWarningOrWithAnException() {
        SentryUtils.bindDeviceId("dev-1")
        SentryUtils.setWebUserId(" u42 ")
        // An INFO report without an exception is kept only as a breadcrumb, so nothing is
        // uploaded.
        SentryUtils.reportDomainStage("dns_detect", "probing https://a.example/x", level = SentryLevel.INFO)
        assertTrue(sent().isEmpty())

        // At the default level this report becomes an event. PHASE_PAY shows up as "payment", the
        // user id is trimmed to "u42", and the device id also fills the user's username.
        SentryUtils.reportDomainStage("verify", "all bad", phase = SentryUtils.PHASE_PAY, tags = mapOf("host" to "h"), extras = mapOf("n" to "1"))
        val event = sent().single()
        assertEquals(listOf("payment", "verify", "critical", "h", "u42", "dev-1"),
            listOf("phase", "stage", "sample_class", "host", "web_user_id", "device_id").map { event.tag(it) })
        assertTrue(event.tag("net_type") != null)
        assertEquals("1", event.getJSONObject("extra").getString("n"))
        assertEquals(listOf("u42", "dev-1"), event.getJSONObject("user").let { listOf(it.getString("id"), it.getString("username")) })
        val crumbs = event.getJSONArray("breadcrumbs").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("category") } }
        // The earlier INFO report appears as "domain.dns_detect" and this one as "pay.verify", so
        // a breadcrumb category is a phase prefix plus the stage.
        assertTrue(crumbs.containsAll(listOf("domain.dns_detect", "pay.verify")))
        // Without an exception, the fingerprint is "message", the stage and the message text.
        assertEquals("""["message","verify","all bad"]""", event.getJSONArray("fingerprint").toString())

        // INFO with an exception is sent; a blank-like user id clears the user id and its tag.
        SentryUtils.setWebUserId("Undefined")
        SentryUtils.reportDomainStage("apk_write", "write failed", e = IOException("disk 3"), level = SentryLevel.INFO, phase = SentryUtils.PHASE_UPDATE)
        val withException = sent().single()
        assertEquals("info", withException.getString("level"))
        // With an exception, the fingerprint is the exception class, the stage and the message
        // with digits normalized, so "disk 3" becomes "disk <n>".
        assertEquals(listOf("java.io.IOException", "apk_write", "disk <n>"), withException.getJSONArray("fingerprint").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(null, withException.tag("web_user_id"))
        assertFalse(withException.getJSONObject("user").has("id"))
    }

    @Test
    fun policySamplesHighFreqAndGivesX5LinkageItsOwnStage() {
        repeat(200) { SentryUtils.reportHighFreqStage("probe_$it", "timeout") }
        // 200 high-frequency reports are sampled down; the wide range allows for random sampling.
        assertTrue(sent().size in 3..50)

        // The cause is a NoSuchMethodError naming invokeFunctor. The policy renames the stage to
        // x5_functor_linkage and leaves the message out of the fingerprint.
        val linkage = RuntimeException("draw", NoSuchMethodError("No virtual method invokeFunctor"))
        SentryUtils.reportDomainStage("x5_game_render", "render failed", e = linkage, phase = SentryUtils.PHASE_GAME)
        val event = sent().single()
        assertEquals("x5_functor_linkage", event.tag("stage"))
        assertEquals("""["java.lang.RuntimeException","x5_functor_linkage"]""", event.getJSONArray("fingerprint").toString())
    }

    @Test
    fun policyDropsDuplicatesButLetsTrueRateStagesThroughTwentyAnHour() {
        // The two messages differ only in their digits, so they normalize to the same report and
        // the second is dropped.
        SentryUtils.reportDomainStage("dns_detect", "timeout after 3 ms")
        SentryUtils.reportDomainStage("dns_detect", "timeout after 7 ms")
        assertEquals(1, sent().size)

        // 25 identical reports yield exactly 21 events. This stage skips the duplicate check and
        // is held back by a count limit instead.
        repeat(25) { SentryUtils.reportDomainStage("all_hosts_unreachable", "no host") }
        assertEquals(21, sent().size)
    }
}
