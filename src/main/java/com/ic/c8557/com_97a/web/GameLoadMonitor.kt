/*
 * Watches one WebView game load from the main thread. WebView callbacks are forwarded to
 * GameLoadState, and any Report it returns goes to Sentry at a level chosen by its severity.
 * beginLoad arms two delayed runnables: an 8 s first-paint watchdog and a 20 s whole-load
 * watchdog. onCommitVisible and onFinished each disarm one of them once the state accepts the
 * event. A remaining budget of 0 means that watchdog has fired or been disarmed, so it is never
 * re-posted.
 */
package com.ic.c8557.com_97a.web

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ic.c8557.com_97a.sentry.SentryUtils
import io.sentry.SentryLevel

/**
 * 游戏加载监控：绑定状态机 [GameLoadState] 与超时看门狗，并把由状态机给出的
 * [GameLoadState.Report] 投递到 Sentry。本类只负责主线程 Handler 看门狗与上报出口。
 *
 * 看门狗剩余时长跟踪（[armWatchdogs] 按剩余时长 post / [pause] 结算剩余并移除 /
 * [settleRemaining] 扣除已消耗时长 / [resume] 按剩余时长重新 post）：剩余初始 = 完整超时，
 * 已消耗 = 暂停时刻 − lastArmMs。这样暂停期间不计入超时。
 */
class GameLoadMonitor(
    private val staticTags: Map<String, String>,
) {
    private val state = GameLoadState()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The remaining budget is zeroed before reporting, so a later pause/resume cycle cannot post
     * this watchdog again.
     */
    private val firstPaintWatchdog = Runnable {
        firstPaintRemainMs = 0L
        report(state.onFirstPaintTimeout(now()))
    }
    private val loadWatchdog = Runnable {
        loadRemainMs = 0L
        report(state.onLoadTimeout(now()))
    }
    /** 当前看门狗的布置时刻（armWatchdogs 置）；pause 以它到暂停时的差算已消耗时长。 */
    private var lastArmMs: Long = 0L
    /** 首帧 watchdog 的剩余时长（ms）；armWatchdogs 按它 post。 */
    private var firstPaintRemainMs: Long = 0L
    /** 总超时 watchdog 的剩余时长（ms）：同上。 */
    private var loadRemainMs: Long = 0L

    fun beginLoad(url: String?, useX5: Boolean) {
        // 取消旧看门狗（旧一轮的迟到触发不得误报给新一轮）+ 清残量 0。
        cancelWatchdogs()
        // If the state machine refuses the load, both budgets stay 0 after cancelWatchdogs, so a
        // later resume arms nothing.
        if (!state.begin(url, useX5, now())) return
        // 新一轮按完整超时布置看门狗。
        firstPaintRemainMs = FIRST_PAINT_TIMEOUT_MS
        loadRemainMs = LOAD_TIMEOUT_MS
        armWatchdogs()
    }

    /** 释放：取消 watchdogs + 状态归初。 */
    fun release() {
        cancelWatchdogs()
        state.release()
    }

    // 暂停：结算未到期 watchdog 的剩余时长后移除，resume 时按剩余时长重新布置。
    fun pause() {
        // Only a tracked, visible load is paused; this keeps repeated pause calls from settling
        // the same interval twice while the state reports not visible.
        if (state.isTracking && state.isVisible) {
            val nowMs = now()
            settleRemaining(nowMs)                   // 先于状态机 pause 结算
            state.pause(nowMs)
            handler.removeCallbacks(firstPaintWatchdog)
            handler.removeCallbacks(loadWatchdog)
        }
    }

    // 结算未到期 watchdog 的剩余时长：已消耗 = schedNow() − lastArmMs，剩余不低于 0。
    private fun settleRemaining(nowMs: Long) {
        // Example: armed with 8000/20000 and paused 5000 ms later gives 3000/15000. Paused 9000 ms
        // later, with the first-paint runnable still queued, gives 0/11000, and the first-paint
        // watchdog is dropped for good.
        val elapsed = schedNow() - lastArmMs
        // Budgets already at 0 are skipped, so a fired or disarmed watchdog is never revived.
        if (firstPaintRemainMs > 0L) {
            val remaining = firstPaintRemainMs - elapsed
            firstPaintRemainMs = if (remaining >= 0L) remaining else 0L
        }
        if (loadRemainMs > 0L) {
            val remaining = loadRemainMs - elapsed
            loadRemainMs = if (remaining >= 0L) remaining else 0L
        }
    }

    fun resume() {
        // 仅在跟踪中且处于暂停时恢复状态机，并按剩余时长重新布置看门狗。
        if (state.isTracking && !state.isVisible) {
            state.resume(now())
            // armWatchdogs resets lastArmMs, so the next pause measures only the time since this
            // resume.
            armWatchdogs()
        }
    }

    fun onFinished(url: String?) {
        if (state.onFinished(url)) {
            // Only the load watchdog is disarmed; the first-paint watchdog keeps running until
            // commit-visible or its timeout.
            handler.removeCallbacks(loadWatchdog)
            loadRemainMs = 0L
        }
    }

    fun onCommitVisible(url: String?) {
        if (state.onCommitVisible(url)) {
            handler.removeCallbacks(firstPaintWatchdog)
            firstPaintRemainMs = 0L
        }
    }

    /**
     * Each error callback is stamped with now(); report ignores the null returned when the state
     * machine decides nothing should be sent.
     */
    fun onSubresourceError(statusCode: Int) { report(state.onSubresourceError(statusCode, now())) }

    fun onHttpError(statusCode: Int, isForMainFrame: Boolean) {
        report(state.onHttpError(statusCode, isForMainFrame, now()))
    }

    fun onMainFrameError(errorCode: Int, description: String?) {
        report(state.onMainFrameError(errorCode, description, now()))
    }

    fun onRenderGone(didCrash: Boolean) {
        report(state.onRenderGone(didCrash, now()))
    }

    fun onJsError(message: String?) { report(state.onJsError(message, now())) }

    /**
     * Progress only updates the state and never produces a report.
     */
    fun onProgress(percent: Int) { state.onProgress(percent) }

    fun onBlankScreen(blankType: Int) { report(state.onBlankScreen(blankType, now())) }

    // armWatchdogs：按剩余时长布置两个看门狗（首次加载 = 完整超时；resume 时为残量）。
    // 用 uptimeMillis：与 Handler.postDelayed 同一时钟。
    private fun armWatchdogs() {
        lastArmMs = schedNow()
        if (firstPaintRemainMs > 0L) handler.postDelayed(firstPaintWatchdog, firstPaintRemainMs)
        if (loadRemainMs > 0L) handler.postDelayed(loadWatchdog, loadRemainMs)
    }

    private fun schedNow() = android.os.SystemClock.uptimeMillis()

    private fun cancelWatchdogs() {
        handler.removeCallbacks(firstPaintWatchdog)
        handler.removeCallbacks(loadWatchdog)
        firstPaintRemainMs = 0L
        loadRemainMs = 0L
    }

    /**
     * State-machine timestamps use elapsedRealtime, which keeps counting in deep sleep, unlike the
     * uptime clock used for watchdog scheduling.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private fun report(report: GameLoadState.Report?) {
        report ?: return
        // On a key clash, staticTags overrides the report's own tags because the right-hand map
        // wins in Map plus.
        val tags = report.tags + staticTags
        when (report.level) {
            GameLoadState.Report.Level.CRITICAL -> SentryUtils.reportDomainStage(
                stage = report.stage,
                message = report.message,
                level = SentryLevel.ERROR,
                sampleClass = "critical",
                extras = report.extras,
                tags = tags,
                phase = SentryUtils.PHASE_GAME,
            )
            GameLoadState.Report.Level.HIGH_FREQ -> SentryUtils.reportDomainStage(
                stage = report.stage,
                message = report.message,
                level = SentryLevel.WARNING,
                sampleClass = "high_freq",
                extras = report.extras,
                tags = tags,
                phase = SentryUtils.PHASE_GAME,
            )
            // Breadcrumbs are added only when Sentry is enabled. Tags and extras are merged into
            // one map, with extras winning on duplicate keys.
            GameLoadState.Report.Level.BREADCRUMB_ONLY -> {
                if (SentryUtils.isEnabled()) {
                    SentryUtils.addBreadcrumb(
                        category = "game." + report.stage,
                        message = report.message,
                        level = SentryLevel.WARNING,
                        data = tags + report.extras,
                    )
                }
            }
        }
    }

    /**
     * Both timeouts are full budgets that beginLoad restores at the start of each load.
     */
    companion object {
        /** 首帧超时（ms）。 */
        private const val FIRST_PAINT_TIMEOUT_MS = 8 * 1000L

        /** 整体加载超时（ms）。 */
        private const val LOAD_TIMEOUT_MS = 20 * 1000L
    }
}
