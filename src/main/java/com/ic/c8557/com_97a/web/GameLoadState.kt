/*
 * Tracks one game-page load round per begin call and turns host callbacks into Report values, or
 * null when an event should not be reported. begin resets everything and opens a round only for an
 * http/https url, while release resets without opening one. Every callback is ignored while no
 * round is open. Commit and finish flags, peak progress, foreground time and per-kind error
 * counters build up in fields, and report() copies all of them into each Report's tags and extras.
 * Repeated error kinds are limited by an "already emitted" flag and a breadcrumb budget per kind,
 * and only reset restores them.
 */
package com.ic.c8557.com_97a.web

import java.net.URL

/**
 * 游戏页内核加载状态机 —— 纯状态管理，本类只持有状态并输出结构化上报（[Report]），
 * 计时、上报与前台判定由宿主负责。
 *
 * 语义要点：
 * 1. 覆盖范围 = 一次 [begin] 起，到下一次 [begin] / [release] 为止；仅 http/https url 开启轮次。
 * 2. [foregroundMs] 只累计前台时长，切后台次数记入 bg_count。
 * 3. committed && finished 后 load_phase 为 runtime，否则为 load。
 * 4. 主帧 ERR_ABORTED 不上报；主帧 HTTP 错误正常计入。
 * 5. breadcrumb 限额：每轮 load 每个阶段在首条事件之后最多追加 5 条 BREADCRUMB_ONLY，超额静默。
 */
internal class GameLoadState {

    /**
     * Immutable snapshot handed to the host. tags carry the load state and any caller-specific
     * tags, and extras carry the host, progress, timing and counter values, all as strings.
     */
    data class Report(
        val stage: String,
        val message: String,
        val level: Level,
        val tags: Map<String, String>,
        val extras: Map<String, String>,
    ) {
        enum class Level {
            /** 仅记 breadcrumb */
            BREADCRUMB_ONLY,

            /** 高频：首条单独上报，后续仅 breadcrumb */
            HIGH_FREQ,

            /** 关键：立即上报 */
            CRITICAL,
        }
    }

    companion object {
        const val PHASE_LOAD = "load"
        const val PHASE_RUNTIME = "runtime"

        const val KERNEL_X5 = "x5"
        const val KERNEL_SYSTEM = "system"
        const val KERNEL_UNKNOWN = "unknown"

        const val STAGE_NO_FIRST_PAINT = "x5_game_no_first_paint"
        const val STAGE_LOAD_TIMEOUT = "x5_game_load_timeout"
        const val STAGE_BLANK_SCREEN = "x5_game_blank_screen"
        const val STAGE_JS_ERROR = "x5_game_js_error"
        const val STAGE_SUBRESOURCE_ERROR = "x5_game_subresource_error"
        const val STAGE_MAIN_FRAME_ERROR = "x5_game_main_frame_error"
        const val STAGE_RENDER_GONE = "x5_game_render_gone"
        const val STAGE_HTTP_ERROR_PREFIX = "x5_game_http_error_"

        /** 每轮 load 每个阶段在首条事件之后最多追加的 BREADCRUMB_ONLY 条数 */
        private const val BREADCRUMB_BUDGET_PER_LOAD = 5

        /**
         * Length limit for caller-supplied text; truncate keeps this many characters and appends
         * "...".
         */
        private const val MAX_MESSAGE_LEN = 160
        private const val MARKER_ABORTED = "ERR_ABORTED"

        /**
         * A null message becomes empty. A 200-character message becomes its first 160 characters
         * plus "...", 163 in total, while exactly 160 characters pass unchanged.
         */
        fun truncate(text: String?): String {
            val safe = text.orEmpty()
            return if (safe.length <= MAX_MESSAGE_LEN) safe else safe.take(MAX_MESSAGE_LEN) + "..."
        }

        /**
         * Any exception from URL parsing yields an empty host instead of being thrown, so begin
         * does not throw on a url that passed isTrackableUrl but cannot be parsed.
         */
        fun hostOf(url: String): String =
            try {
                URL(url).host.orEmpty().lowercase()
            } catch (_: Throwable) {
                ""
            }

        /** 错误描述是否含 ERR_ABORTED（忽略大小写） */
        fun isAbortedError(message: String?): Boolean = message?.contains(MARKER_ABORTED, ignoreCase = true) == true

        /** 仅 http/https url 可开启轮次；空值与其他协议不开轮 */
        fun isTrackableUrl(url: String?): Boolean {
            val lower = url?.trim()?.lowercase().orEmpty()
            return lower.isNotEmpty() && (lower.startsWith("http://") || lower.startsWith("https://"))
        }
    }

    /**
     * True only between a successful begin and the next begin or release. Each public callback
     * checks it first.
     */
    private var tracking = false
    private var host = ""
    private var kernelMode = KERNEL_UNKNOWN
    /**
     * committed and finished only change one way within a round: the first trackable url sets them
     * and only reset clears them. Together they decide load_phase.
     */
    private var committed = false
    private var finished = false

    /** onProgressChanged 累计峰值 */
    private var lastProgress = 0

    /**
     * Foreground time is kept as settled segments in foregroundMs, plus the open segment that
     * starts at lastResumeMs while visible.
     */
    private var visible = true
    private var foregroundMs = 0L
    private var lastResumeMs = 0L
    private var startWallMs = 0L

    private var jsErrorCount = 0
    private var httpErrorCount = 0
    private var subresourceErrorCount = 0
    private var blankScreenCount = 0
    private var mainFrameErrorCount = 0

    /**
     * Per-kind flags for "first event already reported". The first occurrence gets the higher
     * level, and later ones fall through to the breadcrumb budget.
     */
    private var subresourceEventEmitted = false
    private var blankScreenEventEmitted = false
    private var mainFrameEventEmitted = false

    /**
     * Remaining BREADCRUMB_ONLY reports per kind in this round. JS errors have no first-event
     * flag, so they produce at most this many reports.
     */
    private var subresourceBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
    private var jsErrorBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
    private var blankScreenBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
    private var mainFrameBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD

    /** 切后台次数 */
    private var bgCount = 0

    val isTracking: Boolean get() = tracking
    val isVisible: Boolean get() = visible

    /**
     * Adds the still-open segment when visible. Example: begin at 1000 and pause at 4000 store
     * 3000; resume at 10000 and a call at 12000 return 3000 + 2000 = 5000.
     */
    fun foregroundMs(nowMs: Long): Long = foregroundMs + (if (visible) nowMs - lastResumeMs else 0L)

    /**
     * 开启新轮次，先重置全部状态。
     * @return 是否开启（仅 http/https url 开启，其余 tracking=false）
     */
    fun begin(
        url: String?,
        useX5: Boolean,
        startWallMs: Long,
    ): Boolean {
        // Resetting first means a rejected url also ends any previous round and leaves tracking
        // false.
        reset()
        if (!isTrackableUrl(url)) return false
        tracking = true
        // url is non-null here because isTrackableUrl returns false for null. The trimmed form
        // matches what isTrackableUrl checked.
        host = hostOf(url!!.trim())
        kernelMode = if (useX5) KERNEL_X5 else KERNEL_SYSTEM
        this.startWallMs = startWallMs
        // 新轮次起于前台
        lastResumeMs = startWallMs
        return true
    }

    /** 重置全部状态 */
    fun release() = reset()

    // ---- 宿主回调 ----

    /**
     * 页面已提交可见：首个可轮次 url 标记 committed。
     * @return 是否本次标记成功
     */
    fun onCommitVisible(url: String?): Boolean {
        // Returns true only for the call that sets committed, so the host can act once per round.
        // Later calls and non-http urls return false.
        if (!tracking || committed) return false
        if (!isTrackableUrl(url)) return false
        committed = true
        return true
    }

    /** onPageFinished */
    fun onFinished(url: String?): Boolean {
        // Applies the same once-per-round rule as onCommitVisible, but to finished.
        if (!tracking || finished) return false
        if (!isTrackableUrl(url)) return false
        finished = true
        return true
    }

    /** onProgressChanged：只记峰值 */
    fun onProgress(progress: Int) {
        if (!tracking) return
        // Keeps the highest value seen, so a later lower value such as 10 does not lower
        // last_progress.
        if (progress > lastProgress) lastProgress = progress
    }

    fun onJsError(message: String?, nowMs: Long): Report? {
        if (!tracking) return null
        // The count keeps rising after the budget is spent, so js_error_count in later reports
        // includes silenced errors.
        ++jsErrorCount
        // JS 错误只走 breadcrumb，受预算限制
        if (jsErrorBreadcrumbBudget <= 0) return null
        --jsErrorBreadcrumbBudget
        return report(
            stage = STAGE_JS_ERROR,
            message = "游戏页 JS 错误 ${truncate(message)}",
            nowMs = nowMs,
            level = Report.Level.BREADCRUMB_ONLY,
        )
    }

    /** HTTP 错误：主帧走主帧上报，子资源走子资源上报（子资源错误计数不在此累加） */
    fun onHttpError(
        code: Int,
        isMainFrame: Boolean,
        nowMs: Long,
    ): Report? {
        if (!tracking) return null
        // Counted for both main-frame and subresource HTTP errors, before any limiting.
        ++httpErrorCount
        if (isMainFrame) {
            return mainFrameReport(
                stage = "$STAGE_HTTP_ERROR_PREFIX$code",
                message = "游戏页主帧 HTTP 错误",
                nowMs = nowMs,
                tags = mapOf("http_code" to code.toString()),
            )
        }
        // Shares the subresource flag and budget with onSubresourceError, so an HTTP subresource
        // error can use up the HIGH_FREQ first report. It is not added to subresource_error_count.
        return subresourceReport(nowMs, mapOf("http_code" to code.toString()), countError = false)
    }

    /**
     * 子资源错误：首条 HIGH_FREQ，其后最多 5 条 breadcrumb，超额静默；计入 subresource_error_count。
     */
    fun onSubresourceError(
        code: Int,
        nowMs: Long,
    ): Report? = subresourceReport(nowMs, mapOf("error_code" to code.toString()))

    /** 渲染进程退出 / 崩溃 */
    fun onRenderGone(
        didCrash: Boolean,
        nowMs: Long,
    ): Report? {
        // Not limited: every call while tracking returns a CRITICAL report.
        if (!tracking) return null
        return report(
            stage = STAGE_RENDER_GONE,
            message = "游戏页渲染进程退出",
            nowMs = nowMs,
            level = Report.Level.CRITICAL,
            tags = mapOf("did_crash" to didCrash.toString()),
        )
    }

    /** 主帧加载错误。ERR_ABORTED 不上报。 */
    fun onMainFrameError(
        code: Int,
        message: String?,
        nowMs: Long,
    ): Report? {
        if (!tracking) return null
        // Checks only the message text. An aborted load is neither reported nor counted in
        // main_frame_error_count.
        if (isAbortedError(message)) return null
        return mainFrameReport(
            stage = STAGE_MAIN_FRAME_ERROR,
            message = "游戏页主帧加载失败",
            nowMs = nowMs,
            tags = mapOf("error_code" to code.toString()),
        )
    }

    /** 切后台：结算前台段 */
    fun pause(nowMs: Long) {
        if (!tracking || !visible) return
        // Settles the open segment. The visible check stops the segment from being counted twice
        // on repeated pause calls.
        foregroundMs += nowMs - lastResumeMs
        visible = false
        // Counts only foreground-to-background changes, since a second pause while hidden returns
        // early.
        ++bgCount
    }

    /** 回前台 */
    fun resume(nowMs: Long) {
        if (!tracking || visible) return
        // Starts a new open segment, so time spent hidden is never added.
        lastResumeMs = nowMs
        visible = true
    }

    /** 首帧计时器到期：仅在未 commit 且前台时上报。 */
    fun onFirstPaintTimeout(nowMs: Long): Report? {
        // No once-only flag: each call that passes these checks returns a new CRITICAL report, and
        // the host decides how often to call it.
        if (!tracking || committed || !visible) return null
        return report(
            stage = STAGE_NO_FIRST_PAINT,
            message = "游戏页首帧超时未出现",
            nowMs = nowMs,
            level = Report.Level.CRITICAL,
        )
    }

    /** 加载计时器到期：仅在未 finished 且前台时上报。 */
    fun onLoadTimeout(nowMs: Long): Report? {
        if (!tracking || finished || !visible) return null
        return report(
            stage = STAGE_LOAD_TIMEOUT,
            message = "游戏页加载超时未完成",
            nowMs = nowMs,
            level = Report.Level.CRITICAL,
        )
    }

    /**
     * 内核判定白屏：首条 CRITICAL，其后最多 5 条 breadcrumb，超额静默。
     */
    fun onBlankScreen(
        blankType: Int,
        nowMs: Long,
    ): Report? {
        if (!tracking) return null
        ++blankScreenCount
        val tags = mapOf("blank_type" to blankType.toString())
        // Example: seven blank-screen events give one CRITICAL, five BREADCRUMB_ONLY and one null,
        // while blank_screen_count reaches 7.
        if (!blankScreenEventEmitted) {
            blankScreenEventEmitted = true
            return report(
                stage = STAGE_BLANK_SCREEN,
                message = "游戏页内核判定白屏",
                nowMs = nowMs,
                level = Report.Level.CRITICAL,
                tags = tags,
            )
        }
        if (blankScreenBreadcrumbBudget <= 0) return null
        --blankScreenBreadcrumbBudget
        return report(
            stage = STAGE_BLANK_SCREEN,
            message = "游戏页内核判定白屏",
            nowMs = nowMs,
            level = Report.Level.BREADCRUMB_ONLY,
            tags = tags,
        )
    }

    // ---- 上报构建 ----

    /** 主帧错误：首条 CRITICAL，其后最多 5 条 breadcrumb，超额静默 */
    private fun mainFrameReport(
        stage: String,
        message: String,
        nowMs: Long,
        tags: Map<String, String>,
    ): Report? {
        // Does not check tracking; both callers return early when not tracking. HTTP main-frame
        // errors and onMainFrameError share this counter, flag and budget.
        ++mainFrameErrorCount
        if (!mainFrameEventEmitted) {
            mainFrameEventEmitted = true
            return report(stage, message, nowMs, Report.Level.CRITICAL, tags)
        }
        if (mainFrameBreadcrumbBudget <= 0) return null
        --mainFrameBreadcrumbBudget
        return report(stage, message, nowMs, Report.Level.BREADCRUMB_ONLY, tags)
    }

    private fun subresourceReport(
        nowMs: Long,
        tags: Map<String, String>,
        countError: Boolean = true,
    ): Report? {
        if (!tracking) return null
        if (countError) ++subresourceErrorCount
        // The first subresource failure in a round is HIGH_FREQ, the next five are
        // BREADCRUMB_ONLY, and the rest return null.
        if (!subresourceEventEmitted) {
            subresourceEventEmitted = true
            return report(
                stage = STAGE_SUBRESOURCE_ERROR,
                message = "游戏页子资源加载失败",
                nowMs = nowMs,
                level = Report.Level.HIGH_FREQ,
                tags = tags,
            )
        }
        if (subresourceBreadcrumbBudget <= 0) return null
        --subresourceBreadcrumbBudget
        return report(
            stage = STAGE_SUBRESOURCE_ERROR,
            message = "游戏页子资源加载失败",
            nowMs = nowMs,
            level = Report.Level.BREADCRUMB_ONLY,
            tags = tags,
        )
    }

    /**
     * Reads the state at call time, so counters the caller increments before this call are already
     * in the snapshot.
     */
    private fun report(
        stage: String,
        message: String,
        nowMs: Long,
        level: Report.Level,
        tags: Map<String, String> = emptyMap(),
    ): Report =
        Report(
            stage = stage,
            message = message,
            level = level,
            tags =
                buildMap {
                    put("kernel_mode", kernelMode)
                    put("committed", committed.toString())
                    put("finished", finished.toString())
                    // Example: committed true and finished false give "load"; only both true give
                    // "runtime".
                    put("load_phase", if (committed && finished) PHASE_RUNTIME else PHASE_LOAD)
                    // Caller tags are added last, so a caller key equal to a base key replaces the
                    // base value.
                    putAll(tags)
                },
            extras =
                buildMap {
                    put("host", host)
                    put("last_progress", lastProgress.toString())
                    put("foreground_ms", foregroundMs(nowMs).toString())
                    // Wall time includes background time, unlike foreground_ms. startWallMs is the
                    // value passed to begin.
                    put("wall_ms", (nowMs - startWallMs).toString())
                    put("bg_count", bgCount.toString())
                    put("js_error_count", jsErrorCount.toString())
                    put("http_error_count", httpErrorCount.toString())
                    put("subresource_error_count", subresourceErrorCount.toString())
                    put("blank_screen_count", blankScreenCount.toString())
                    put("main_frame_error_count", mainFrameErrorCount.toString())
                },
        )

    /**
     * Every round field returns to its starting value, including budgets and emitted flags, so
     * limiting restarts with each begin.
     */
    private fun reset() {
        tracking = false
        host = ""
        kernelMode = KERNEL_UNKNOWN
        committed = false
        finished = false
        lastProgress = 0
        jsErrorCount = 0
        httpErrorCount = 0
        subresourceErrorCount = 0
        subresourceEventEmitted = false
        subresourceBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
        jsErrorBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
        blankScreenCount = 0
        blankScreenEventEmitted = false
        blankScreenBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
        mainFrameErrorCount = 0
        mainFrameEventEmitted = false
        mainFrameBreadcrumbBudget = BREADCRUMB_BUDGET_PER_LOAD
        foregroundMs = 0L
        lastResumeMs = 0L
        startWallMs = 0L
        bgCount = 0
        // A fresh round counts as visible whatever the host's actual state. begin then sets
        // lastResumeMs to its start time.
        visible = true
    }
}
