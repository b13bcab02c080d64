/*
 * Filters Sentry events before upload by sampling high_freq events, moving x5 functor
 * NoSuchMethodError events to a stage of their own, suppressing repeats of the same dedup key for
 * ten minutes, and setting grouping fingerprints. apply runs these steps in that fixed order and
 * returns null to drop an event. The dedup timestamps and the per-stage quota counters live in two
 * process-wide ConcurrentHashMaps that persist across calls, so tests must call resetForTest
 * between cases. Each map is updated through compute and trimmed once it passes its size cap.
 */
package com.ic.c8557.com_97a.sentry

import io.sentry.SentryEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

/**
 * Sentry 事件上报抽样与去重策略。
 *
 * 主要任务：在正式上报前完成三件事——抽样（决定这条事件要不要上报）、指纹拆分（决定它归属哪个 Sentry 组）、去重
 * （给去重键加 10 分钟的抑制窗口，避免同一处缺陷短时间内被刷爆）。这样调用方只需要调用 [apply] 一个入口，就能得到
 * 可直接拿去上报的事件或者被整体丢弃的结果。
 *
 * 实现约束：
 * 1. 只有 sample_class=high_freq 的事件受抽样影响，其余全量通过抽样。
 * 2. x5 functor 链接错误（沿 cause 链查找的 NoSuchMethodError）会被改写为独立 stage；它与需要真实发生率的
 *    critical 事件在去重命中后仍可在每小时配额内上报。
 *
 * 线程模型：使用 [java.util.concurrent.ConcurrentHashMap] 的原子 compute 操作做无锁维护。
 */
object SentryReportPolicy {

    /** high_freq 事件的抽样比例。 */
    private const val HIGH_FREQ_SAMPLE_RATE = 0.1

    /** 同一去重键在 10 分钟内只上报一次，其余相同事件在窗口内被抑制（豁免情况除外）。 */
    private const val DEDUP_WINDOW_MS = 10 * 60 * 1000L

    /** 去重豁免的配额：每个 stage 在 1 小时窗口内最多放行 20 次，其后丢弃。 */
    private const val EXEMPT_MAX_PER_WINDOW = 20
    /**
     * One hour, 3,600,000 ms, measured from the first exempted event of a stage, not as a sliding
     * window.
     */
    private const val EXEMPT_WINDOW_MS = 60 * 60 * 1000L

    /** 防止去重 map 无限增长。 */
    private const val MAX_DEDUP_ENTRIES = 500

    /** 豁免额度计数器最多保留条目数。 */
    private const val MAX_EXEMPT_ENTRIES = 200

    /** Exception.cause 链查找深度上限，避免循环引用卡死。 */
    private const val MAX_CAUSE_DEPTH = 8

    // x5 functor 链接错误的识别标记。
    private const val MARKER_INVOKE_FUNCTOR = "invokeFunctor"
    private const val MARKER_DRAW_GL_FUNCTOR = "DrawGLFunctor"

    // 替换规则：剥离数字、URL 等动态值，让同类消息折叠到同一键。
    private val URL_REGEX = Regex("https?://[^\\s]+")
    private val DIGIT_REGEX = Regex("\\d+")

    // sample_class 标签的取值。
    const val SAMPLE_CRITICAL = "critical"
    const val SAMPLE_HIGH_FREQ = "high_freq"

    /** 去重命中后仍需按真实发生率上报的 critical stage。 */
    private val TRUE_RATE_STAGES = setOf("webview_main_frame", "all_hosts_unreachable")

    /** 所有 x5_game_* 的 critical stage 一律按真实发生率上报。 */
    const val STAGE_PREFIX_GAME_LOAD = "x5_game_"

    /** stage tag 约定键。 */
    const val TAG_STAGE = "stage"

    /** 抽样类别 tag 键。 */
    const val TAG_SAMPLE_CLASS = "sample_class"

    /** x5 functor 链接错误使用的 stage，指纹中不带消息。 */
    const val STAGE_X5_FUNCTOR_LINKAGE = "x5_functor_linkage"

    // 键 = 去重键，值 = 去重窗口起始时间戳 ms。
    private val recentEvents = ConcurrentHashMap<String, Long>()

    // 键 = stage，值 = LongArray(窗口起始时间戳 ms, 窗口内已放行次数)。
    private val exemptCounters = ConcurrentHashMap<String, LongArray>()

    /**
     * Mutates the passed event in place by rewriting its stage tag and fingerprints, and returns
     * the same instance or null.
     */
    fun apply(event: SentryEvent): SentryEvent? {
        // 1) 抽样：只有 high_freq 按 HIGH_FREQ_SAMPLE_RATE 通过，其余全部通过。
        if (!passSampling(event)) return null

        // 2) x5 functor 链接错误：强制改写 stage。
        val isX5Linkage = isX5FunctorLinkageError(event.throwable).also {
            // The tag must be rewritten before buildDedupKey and buildFingerprint run, so that
            // both use x5_functor_linkage instead of the original stage.
            if (it) event.setTag(TAG_STAGE, STAGE_X5_FUNCTOR_LINKAGE)
        }
        val dedupKey = buildDedupKey(event)
        // This call also records the key, so a first occurrence starts the ten-minute window even
        // if a later step would drop the event.
        if (isDuplicateWithinWindow(dedupKey)) {
            // 重复事件：仅 x5 链接错误与需要真实发生率的事件可在配额内放行。
            val stage = if (isX5Linkage) STAGE_X5_FUNCTOR_LINKAGE
                else event.getTag(TAG_STAGE).orEmpty()
            // For example, a repeated critical event with stage webview_main_frame gets through up
            // to 20 times per hour, and the 21st is dropped. Untagged true-rate candidates cannot
            // reach here, because needsTrueOccurrenceRate rejects a missing stage.
            if (!isX5Linkage && !needsTrueOccurrenceRate(event)) return null
            if (!withinExemptQuota(stage, System.currentTimeMillis())) return null
        }

        // 3) 有 stage 时按 异常类 + stage（+ 规整消息）设定指纹。
        if (event.getTag(TAG_STAGE) != null) {
            // Events without a stage tag keep whatever fingerprint they already carry.
            event.fingerprints = buildFingerprint(event)
        }
        return event
    }

    /**
     * 测试用：清空 recentEvents / exemptCounters 状态。
     */
    internal fun resetForTest() {
        recentEvents.clear()
        exemptCounters.clear()
    }

    /** 测试用：返回豁免额度计数器的条目数。 */
    fun exemptCounterSizeForTest(): Int = exemptCounters.size

    private fun passSampling(event: SentryEvent): Boolean {
        return when (event.getTag(TAG_SAMPLE_CLASS)) {
            SAMPLE_CRITICAL -> true
            // nextDouble returns a value in [0, 1), so about one in ten high_freq events passes,
            // chosen independently per call.
            SAMPLE_HIGH_FREQ -> ThreadLocalRandom.current().nextDouble() < HIGH_FREQ_SAMPLE_RATE
            // 未标记的全量通过
            else -> true
        }
    }

    internal fun isX5FunctorLinkageError(throwable: Throwable?): Boolean {
        // 沿 cause 链逐层检查，最多 MAX_CAUSE_DEPTH 层。
        var cur: Throwable? = throwable
        var depth = 0
        // Checks at most 8 throwables, the given one plus 7 causes, so a cyclic cause chain still
        // terminates.
        while (cur != null && depth < MAX_CAUSE_DEPTH) {
            if (isDirectLinkageError(cur)) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    /**
     * A key for an event with a throwable ignores the message, so different messages thrown from
     * the same top frame with the same class and stage collapse into one key.
     */
    private fun buildDedupKey(event: SentryEvent): String {
        val stage = event.getTag(TAG_STAGE) ?: "unknown"
        val throwable = event.throwable
        return if (throwable != null) {
            buildString {
                append(stage)
                append('|')
                append(throwable.javaClass.name)
                append('|')
                // 栈顶帧：类名.方法名:行号
                append(
                    throwable.stackTrace.firstOrNull()
                        ?.let { "${it.className}.${it.methodName}:${it.lineNumber}" } ?: "no-frame"
                )
            }
        } else {
            // 纯消息事件：把 URL 与数字规整后当去重键。
            "$stage|${normalizeMessage(messageOf(event))}"
        }
    }

    /**
     * The class name falls back from the live throwable, to the first captured exception type, to
     * the literal "message". Only the x5 linkage stage leaves the normalized message out of its
     * grouping.
     */
    private fun buildFingerprint(event: SentryEvent): List<String> {
        val exceptionClass = event.throwable?.javaClass?.name
            ?: event.exceptions?.firstOrNull()?.type
            ?: "message"
        val stage = event.getTag(TAG_STAGE) ?: "unknown"
        return when (stage) {
            // x5 链接错误只按异常类 + stage 成组。
            STAGE_X5_FUNCTOR_LINKAGE -> listOf(exceptionClass, stage)
            else -> listOf(exceptionClass, stage, normalizeMessage(messageOf(event)))
        }
    }

    /**
     * NoSuchMethodError 且消息含 invokeFunctor，或调用栈中有 invokeFunctor 方法 / DrawGLFunctor 类。
     */
    private fun isDirectLinkageError(throwable: Throwable): Boolean {
        // Only NoSuchMethodError qualifies. The marker may appear in the message, or as a method
        // name or part of a class name in the error's own stack.
        return throwable is NoSuchMethodError && (
            throwable.message?.contains(MARKER_INVOKE_FUNCTOR) == true ||
                throwable.stackTrace.any {
                    it.methodName == MARKER_INVOKE_FUNCTOR || it.className.contains(MARKER_DRAW_GL_FUNCTOR)
                }
            )
    }

    private fun isDuplicateWithinWindow(key: String): Boolean {
        val now = System.currentTimeMillis()
        var duplicate = false
        // compute is atomic per key, and the flag is written inside the lambda. A duplicate keeps
        // the old timestamp, so repeats do not extend the window. Example: first at t=0, repeat at
        // 9 min is a duplicate, repeat at 10 min (600,000 ms elapsed) is not and restarts the
        // window.
        recentEvents.compute(key) { _, previous ->
            if (previous != null && now - previous < DEDUP_WINDOW_MS) {
                duplicate = true
                previous
            } else {
                now
            }
        }
        // Trimming happens after the insert: expired entries go first, then the oldest timestamps
        // until 500 remain. This step is not atomic with the compute above.
        if (recentEvents.size > MAX_DEDUP_ENTRIES) {
            recentEvents.entries.removeAll { now - it.value > DEDUP_WINDOW_MS }
            if (recentEvents.size > MAX_DEDUP_ENTRIES) {
                // 仍超限时移除最旧的条目。
                recentEvents.entries.sortedBy { it.value }
                    .take(recentEvents.size - MAX_DEDUP_ENTRIES)
                    .forEach { recentEvents.remove(it.key) }
            }
        }
        return duplicate
    }

    /**
     * 去重豁免的配额检查：每个键在 EXEMPT_WINDOW_MS 内最多放行 EXEMPT_MAX_PER_WINDOW 次。
     */
    private fun withinExemptQuota(key: String, now: Long): Boolean {
        var allowed = false
        // A new array replaces the state instead of mutating it. The count runs 1 to 20 within a
        // window, and any call at or past one hour after the window start resets it to 1.
        exemptCounters.compute(key) { _, state ->
            if (state == null || now - state[0] >= EXEMPT_WINDOW_MS) {
                allowed = true
                longArrayOf(now, 1L)
            } else if (state[1] < EXEMPT_MAX_PER_WINDOW) {
                allowed = true
                longArrayOf(state[0], state[1] + 1L)
            } else {
                // 配额已用完。
                allowed = false
                state
            }
        }
        // Runs on every quota check, including denied ones.
        trimExemptCounters(now)
        return allowed
    }

    private fun trimExemptCounters(now: Long) {
        if (exemptCounters.size > MAX_EXEMPT_ENTRIES) {
            // An entry expires when its window start is at least one hour old, the same boundary
            // that resets it in withinExemptQuota.
            exemptCounters.entries.removeAll { now - it.value[0] >= EXEMPT_WINDOW_MS }
            if (exemptCounters.size > MAX_EXEMPT_ENTRIES) {
                // 仍超限时移除窗口最早的条目。
                exemptCounters.entries.sortedBy { it.value[0] }
                    .take(exemptCounters.size - MAX_EXEMPT_ENTRIES)
                    .forEach { exemptCounters.remove(it.key) }
            }
        }
    }

    /**
     * Both tags are read after apply may have rewritten the stage.
     */
    private fun needsTrueOccurrenceRate(event: SentryEvent): Boolean {
        // 只有 critical 且 stage 为 x5_game_* 或 TRUE_RATE_STAGES 之一。
        if (event.getTag(TAG_SAMPLE_CLASS) != SAMPLE_CRITICAL) return false
        val stage = event.getTag(TAG_STAGE) ?: return false
        return stage.startsWith(STAGE_PREFIX_GAME_LOAD) || stage in TRUE_RATE_STAGES
    }

    /**
     * 把消息规整后当去重键使用：替换 URL 与纯数字为占位。
     */
    private fun normalizeMessage(msg: String): String {
        if (msg.isEmpty()) return ""
        return msg.replace(URL_REGEX, "<host>").replace(DIGIT_REGEX, "<n>").trim()
    }

    /**
     * Returns an empty string when none of the three sources is present, so normalizeMessage
     * yields "" and message-only keys reduce to "stage|".
     */
    private fun messageOf(event: SentryEvent): String {
        // 依次取格式化消息、原始消息、首个异常的值。
        return event.message?.formatted ?: event.message?.message ?: event.exceptions?.firstOrNull()?.value.orEmpty()
    }
}
