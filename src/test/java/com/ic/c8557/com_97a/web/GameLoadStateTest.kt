/*
 * Exercises GameLoadState with explicit timestamps instead of a clock. Each handler returns either
 * a report or null, and the tests check which events give a report and what stage, level, tags and
 * extras it carries. begin opens a round; pause, resume, onCommitVisible and onFinished change
 * which later timeouts still count.
 */
package com.ic.c8557.com_97a.web

import com.ic.c8557.com_97a.web.GameLoadState.Report.Level.BREADCRUMB_ONLY
import com.ic.c8557.com_97a.web.GameLoadState.Report.Level.CRITICAL
import com.ic.c8557.com_97a.web.GameLoadState.Report.Level.HIGH_FREQ
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The load state machine on a fake clock (every call takes its own "now"). */
class GameLoadStateTest {
    /**
     * JUnit creates a new test instance per test method, so each test starts from a new state.
     */
    private val state = GameLoadState()

    @Test
    fun onlyHttpUrlsOpenARound() {
        // begin refuses a non-HTTP URL, and with no round open every later handler returns null.
        assertFalse(state.begin("about:blank", true, 0))
        assertNull(state.onMainFrameError(-2, "net::ERR_FAILED", 10))
        assertNull(state.onFirstPaintTimeout(10))
    }

    @Test
    fun mainFrameErrorsReportOnceThenFiveBreadcrumbsThenNothing() {
        // The mixed-case host is expected back lowercased, and passing true gives the kernel_mode
        // tag "x5"; false in the timeout test gives "system".
        state.begin("https://Game.Example/play", true, 0)
        // The aborted error is expected to give no report.
        assertNull(state.onMainFrameError(-6, "net::ERR_ABORTED", 5))
        val first = state.onHttpError(404, true, 10)!!
        assertEquals(listOf("x5_game_http_error_404", CRITICAL), listOf(first.stage, first.level))
        assertEquals(listOf("game.example", "x5", "404"), listOf(first.extras["host"], first.tags["kernel_mode"], first.tags["http_code"]))
        // Six further main-frame errors: the first five are breadcrumbs and the sixth gives null.
        val rest = (1..6).map { state.onMainFrameError(-2, "net::ERR_FAILED", 20) }
        assertEquals(List(5) { BREADCRUMB_ONLY } + listOf(null), rest.map { it?.level })
        // The count is 7: the 404 plus the six -2 errors. The earlier -6 error is not among them.
        assertEquals("7", state.onRenderGone(true, 30)!!.extras["main_frame_error_count"])
        // A subresource HTTP error goes the subresource way and is not counted as one.
        val sub = state.onHttpError(500, false, 40)!!
        // On this first subresource report the expected subresource_error_count is "0".
        assertEquals(listOf("x5_game_subresource_error", HIGH_FREQ, "0"), listOf(sub.stage, sub.level, sub.extras["subresource_error_count"]))
    }

    @Test
    fun timeoutsCountOnlyInTheForegroundAndBeforeTheirEvent() {
        state.begin("https://game.example/", false, 1_000)
        // Foreground time runs from 1000 to 4000, which is 3000 ms.
        state.pause(4_000)
        // At 9000 only 3000 ms of foreground time has passed, so the first-paint timeout is not
        // yet due.
        assertNull(state.onFirstPaintTimeout(9_000))
        state.resume(10_000)
        // Foreground time is 3000 plus 2000 (10000 to 12000), giving 5000. Wall time is 12000 −
        // 1000, giving 11000. The single pause gives bg_count 1.
        val noPaint = state.onFirstPaintTimeout(12_000)!!
        assertEquals(listOf("x5_game_no_first_paint", "system", "load"), listOf(noPaint.stage, noPaint.tags["kernel_mode"], noPaint.tags["load_phase"]))
        assertEquals(listOf("5000", "11000", "1"), listOf(noPaint.extras["foreground_ms"], noPaint.extras["wall_ms"], noPaint.extras["bg_count"]))
        state.onCommitVisible("https://game.example/")
        state.onFinished("https://game.example/")
        // After commit-visible and finished, neither timeout reports any more.
        assertNull(state.onFirstPaintTimeout(13_000))
        assertNull(state.onLoadTimeout(13_000))
        // A blank screen after the page has finished loading is tagged as the runtime phase, not
        // load.
        assertEquals("runtime", state.onBlankScreen(2, 14_000)!!.tags["load_phase"])
    }
}
