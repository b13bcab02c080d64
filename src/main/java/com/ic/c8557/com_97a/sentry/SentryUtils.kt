/*
 * Wraps the Sentry SDK with phase-aware breadcrumbs, phase and stage events, user identity tags
 * and network tags. One object holds an `enabled` flag set by `markEnabled` and a volatile network
 * snapshot map. `startNetworkWatch` builds that map once and rebuilds it whenever the default
 * network changes. `reportDomainStage` and `addDomainBreadcrumb` read the current map without
 * recomputing it. Identity changes update a `SentryIdentity` while holding its lock, and
 * `flushIdentity` then pushes the resulting plan to the SDK; SDK failures are logged rather than
 * thrown.
 */
package com.ic.c8557.com_97a.sentry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.ic.c8557.com_97a.sentry.SentryIdentity.Companion.TAG_DEVICE_ID
import com.ic.c8557.com_97a.sentry.SentryIdentity.Companion.TAG_WEB_USER_ID
import com.ic.c8557.com_97a.utils.MMKVUtils
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

/**
 * 客户端 Sentry 统一工具（纯 Sentry SDK 封装）。
 *
 * 职责：
 * - 面包屑（Breadcrumb）：带阶段前缀记录阶段轨迹。
 * - 事件上报：WARNING 及以上等级或带异常时按阶段上报。
 * - 身份 tag：`web_user_id`、`device_id`。
 * - `phase` tag：按业务阶段归类（payment/auth/page_load/game_load/app_update/domain_verification）。
 * - 网络 tag：`net_type`/`net_vpn`/`net_metered`/`net_down_kbps`（有则写），随事件挂载；
 *   入口可 [startNetworkWatch] 做一次快照并监听刷新。
 *
 * SDK 核心操作已包裹 try/catch。
 */
object SentryUtils {

    private const val TAG = "SentryUtils"

    // --- 业务阶段 tag 值 ---
    const val PHASE_PAGE = "page_load"
    const val PHASE_GAME = "game_load"
    const val PHASE_PAY = "payment"
    const val PHASE_DOMAIN = "domain_verification"
    const val PHASE_AUTH = "auth"
    const val PHASE_UPDATE = "app_update"

    /** Sentry 全局 tag 键：标识业务阶段。 */
    private const val TAG_PHASE = "phase"

    /** 由 [markEnabled] 置 true；未启用时 [flush] 与 [addDomainBreadcrumb] 直接跳过。 */
    @Volatile
    private var enabled = false

    /**
     * 网络 tag 快照，由 [refreshNetworkSnapshot] 更新；[reportDomainStage] 同步读取当前值。
     */
    @Volatile
    private var networkSnapshot: Map<String, String> = emptyMap()

    /**
     * 主动标记 SDK 已启用。
     */
    fun markEnabled() {
        // Only `flush` and `addDomainBreadcrumb` check this flag; `reportDomainStage`,
        // `addBreadcrumb` and the capture methods run whether or not it has been set.
        enabled = true
    }

    fun isEnabled(): Boolean = enabled

    /** 身份状态：绑定/换号时同步 user/tag，更新时对其加锁串行。 */
    private val identity = SentryIdentity()

    // 客户端数据变化时同步 Sentry tag（WEB_USER_ID 变化时写入 web_user_id）。
    fun syncFromClientData(key: String?, value: String?) {
        // A null key or any key other than the web user id is ignored, while the value for that
        // key is passed through unchanged, null included.
        if (key != MMKVUtils.WEB_USER_ID) {
            return
        }
        setWebUserId(value)
    }

    /**
     * 绑定/刷新 Sentry tag `web_user_id`。
     */
    fun setWebUserId(webUserId: String?) = synchronized(identity) {
        // The update and the flush run under the same lock, so a concurrent `bindDeviceId` cannot
        // push a half-updated identity between these two steps. `flushIdentity` takes no lock of
        // its own and relies on its callers holding it.
        identity.updateWebUserId(webUserId)
        flushIdentity()
    }

    /**
     * 绑定/刷新 Sentry tag `device_id`。
     */
    fun bindDeviceId(deviceId: String) = synchronized(identity) {
        identity.updateDeviceId(deviceId)
        flushIdentity()
    }

    /** 按 [SentryIdentity.plan] 把身份决策一次性落到 Sentry SDK（user 与 web_user_id/device_id tag）。 */
    private fun flushIdentity() {
        try {
            // The plan is derived from the identity state at flush time; a null snapshot makes
            // `setUser` receive null, which clears the user on the SDK scope.
            val plan = identity.plan()
            val snapshot = plan.snapshot
            Sentry.setUser(
                snapshot?.let {
                    User().also { u -> u.id = it.userId; u.username = it.username }
                },
            )
            val webUserId = plan.tags[TAG_WEB_USER_ID]
            // A tag absent from the plan is removed rather than left in place, so clearing an id
            // also clears the stale tag value from later events.
            if (webUserId != null) Sentry.setTag(TAG_WEB_USER_ID, webUserId) else Sentry.removeTag(TAG_WEB_USER_ID)
            val deviceId = plan.tags[TAG_DEVICE_ID]
            if (deviceId != null) Sentry.setTag(TAG_DEVICE_ID, deviceId) else Sentry.removeTag(TAG_DEVICE_ID)
        } catch (e: Exception) {
            Log.e(TAG, "同步 Sentry 身份失败", e)
        }
    }

    /**
     * 设置一个 tag。
     */
    fun setTag(key: String, value: String) {
        try {
            Sentry.setTag(key, value)
        } catch (e: Exception) {
            Log.e(TAG, "setTag 失败", e)
        }
    }

    // ==================== 网络信息 tag 读取 ====================

    /**
     * 返回当前网络 tag 快照（[reportDomainStage]、[addDomainBreadcrumb] 复用）。
     */
    fun networkTags(): Map<String, String> {
        return networkSnapshot
    }

    /** 同步算一次当前网络快照（各项读取失败时跳过该项）。 */
    private fun computeNetworkTags(): Map<String, String> {
        val tags = mutableMapOf<String, String>()
        // Each `runCatching` block stands alone, so a failed network-type lookup still leaves the
        // capability tags, and vice versa; enum values not listed map to "unknown".
        runCatching {
            val netType = NetworkUtils.getNetworkType()
            tags["net_type"] = when (netType) {
                NetworkUtils.NetworkType.NETWORK_WIFI -> "wifi"
                NetworkUtils.NetworkType.NETWORK_4G -> "4g"
                NetworkUtils.NetworkType.NETWORK_3G -> "3g"
                NetworkUtils.NetworkType.NETWORK_2G -> "2g"
                NetworkUtils.NetworkType.NETWORK_ETHERNET -> "ethernet"
                NetworkUtils.NetworkType.NETWORK_5G -> "5g"
                NetworkUtils.NetworkType.NETWORK_NO -> "none"
                else -> "unknown"
            }
        }
        runCatching {
            // The safe cast and null checks mean that a missing service, no active network or no
            // capabilities all leave only `net_type` in the map.
            val cm = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val net = cm?.activeNetwork
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            if (caps != null) {
                tags["net_vpn"] = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN).toString()
                // Metered is the inverse of `NOT_METERED`: a network that has that capability
                // yields "false".
                tags["net_metered"] = (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)).toString()
                val down = caps.linkDownstreamBandwidthKbps
                // Only a positive bandwidth is recorded; for example, a reported 0 leaves
                // `net_down_kbps` out of the map entirely.
                if (down > 0) tags["net_down_kbps"] = down.toString()
            }
        }
        return tags
    }

    /**
     * 刷新网络 tag 快照。
     */
    internal fun refreshNetworkSnapshot() {
        // The whole map is replaced in one assignment to the volatile field, so readers on other
        // threads see either the old map or the new one, never a half-filled map.
        networkSnapshot = computeNetworkTags()
    }

    /**
     * 刷新一次网络快照，并监听系统默认网络变化自动刷新。
     */
    fun startNetworkWatch() {
        runCatching {
            val cm = Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching
            refreshNetworkSnapshot()
            // Network callbacks are delivered on a system thread rather than the caller's, so each
            // refresh publishes its map through the volatile field.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    refreshNetworkSnapshot()
                }

                override fun onLost(network: Network) {
                    refreshNetworkSnapshot()
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    refreshNetworkSnapshot()
                }
            })
        }
    }

    // ==================== 关键阶段事件上报 API ====================

    /**
     * 业务阶段 → 面包屑 category 前缀映射。
     */
    private fun breadcrumbPrefix(phase: String): String = when (phase) {
        // An unrecognised phase is used as its own prefix; for example, phase "custom" with stage
        // "init" gives the category "custom.init".
        PHASE_DOMAIN -> "domain"
        PHASE_PAY -> "pay"
        PHASE_AUTH -> "auth"
        PHASE_PAGE -> "page"
        PHASE_GAME -> "game"
        PHASE_UPDATE -> "update"
        else -> phase
    }

    /**
     * 关键阶段上报：
     * - **面包屑恒记录**（category 为 `{阶段前缀}.{stage}`，附网络 tag）。
     * - 等级不低于 WARNING 或带异常时上报事件：有异常报异常事件，否则报消息事件。
     * - [phase]：业务阶段（默认域名验证；[PHASE_PAY]/[PHASE_AUTH]/[PHASE_PAGE]/[PHASE_GAME]/[PHASE_UPDATE]）
     * - [level]：默认 ERROR
     * - [e]：异常对象
     * - [tags]：阶段局部 tag
     * - [extras]：阶段相关标量 extra
     * @param sampleClass 作为 `sample_class` tag 写入事件。
     */
    fun reportDomainStage(
        stage: String,
        message: String,
        e: Throwable? = null,
        level: SentryLevel = SentryLevel.ERROR,
        sampleClass: String = SentryReportPolicy.SAMPLE_CRITICAL,
        extras: Map<String, String>? = null,
        tags: Map<String, String>? = null,
        phase: String = PHASE_DOMAIN,
    ) {
        try {
            // The snapshot is read once, so the breadcrumb and the event carry the same network
            // values even if a refresh lands in between.
            val netTags = networkTags()
            addBreadcrumb(
                "${breadcrumbPrefix(phase)}.$stage",
                message,
                level,
                netTags,
            )
            // With INFO and no exception, only a breadcrumb is written. With INFO and an
            // exception, an exception event is sent at INFO. With WARNING and no exception, a
            // message event is sent.
            if (level >= SentryLevel.WARNING || e != null) {
                // The tags and extras set here live only in the temporary scope for this one event
                // and do not leak into the global scope.
                Sentry.withScope { scope ->
                    scope.setTag(TAG_PHASE, phase)
                    scope.setTag(SentryReportPolicy.TAG_STAGE, stage)
                    scope.setTag(SentryReportPolicy.TAG_SAMPLE_CLASS, sampleClass)
                    // 带宽是数值，记为 extra；其余网络信息记为 tag
                    for ((key, value) in netTags) {
                        // The bandwidth goes in as an extra and every other network key goes in as
                        // a tag, so, for example, `net_vpn` is searchable as a tag and
                        // `net_down_kbps` is not.
                        if (key == "net_down_kbps") {
                            scope.setExtra(key, value)
                        } else {
                            scope.setTag(key, value)
                        }
                    }
                    extras?.forEach { (k, v) -> scope.setExtra(k, v) }
                    // Caller tags are applied after the phase, stage, sample-class and network
                    // tags, so a caller key such as "phase" overrides the value set above.
                    tags?.forEach { (k, v) -> scope.setTag(k, v) }
                    if (e != null) {
                        // The level is set on the scope only for exceptions, because
                        // `captureMessage` takes the level directly.
                        scope.level = level
                        Sentry.getCurrentHub().captureException(e, Hint())
                    } else {
                        Sentry.captureMessage(message, level)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "reportDomainStage 失败", ex)
        }
    }

    /**
     * 高频阶段上报：固定 WARNING 等级，sampleClass 为 `high_freq`。默认 phase=[PHASE_DOMAIN]。
     */
    fun reportHighFreqStage(
        stage: String,
        message: String,
        e: Throwable? = null,
        extras: Map<String, String>? = null,
        tags: Map<String, String>? = null,
        phase: String = PHASE_DOMAIN,
    ) {
        // The level is fixed at WARNING, which always meets the threshold in `reportDomainStage`,
        // so every call produces an event as well as a breadcrumb.
        reportDomainStage(stage, message, e, SentryLevel.WARNING, SentryReportPolicy.SAMPLE_HIGH_FREQ, extras, tags, phase)
    }

    /**
     * 脱敏 url：只保留 scheme+host，丢 path/query。
     */
    fun sanitizeUrl(url: String?): String {
        // Null or blank input returns an empty string without any parsing.
        if (url.isNullOrBlank()) return ""
        return try {
            val uri = Uri.parse(url.trim())
            val host = uri.host
            if (host.isNullOrEmpty()) {
                // 无 host（如 "about:blank" / 非常规 url），退化为去掉末尾 / ? : 的原串
                url.trim().removeSuffix("/").removeSuffix("?").removeSuffix(":")
            } else {
                // When a host is present but no scheme is parsed, "https" is assumed.
                val scheme = uri.scheme ?: "https"
                "$scheme://$host"
            }
        } catch (e: Exception) {
            // 解析异常 → 返回安全占位
            "***"
        }
    }

    /**
     * 记录一条面包屑。
     */
    fun addBreadcrumb(
        category: String,
        message: String,
        level: SentryLevel = SentryLevel.INFO,
        data: Map<String, Any?>? = null,
    ) {
        try {
            Sentry.getCurrentHub().addBreadcrumb(Breadcrumb().also { crumb ->
                crumb.category = category
                crumb.message = message
                crumb.level = level
                // Null values are skipped rather than stored, so callers can pass optional fields
                // without filtering them first.
                data?.forEach { (k, v) ->
                    if (v != null) crumb.setData(k, v)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "addBreadcrumb 失败", e)
        }
    }

    /**
     * 域名验证阶段面包屑：`domain.{stage}` 格式 category，
     * 自动挂网络 tag；未启用时跳过。
     */
    fun addDomainBreadcrumb(
        stage: String,
        message: String,
        level: SentryLevel = SentryLevel.INFO,
    ) {
        // Unlike `reportDomainStage`, this method is gated by `enabled`, always uses the "domain"
        // prefix, never sends an event and never reads a phase.
        if (!enabled) return
        addBreadcrumb(
            "domain.$stage",
            message,
            level,
            networkTags(),
        )
    }

    /**
     * 捕获异常并上报。
     */
    fun captureException(throwable: Throwable, message: String? = null) {
        try {
            if (message != null) {
                // The optional message reaches the event only as a breadcrumb added before the
                // capture, and it is recorded at ERROR level.
                addBreadcrumb("exception", message, SentryLevel.ERROR)
            }
            Sentry.getCurrentHub().captureException(throwable, Hint())
        } catch (ex: Exception) {
            Log.e(TAG, "captureException 失败", ex)
        }
    }

    /**
     * 捕获一条消息事件。
     */
    fun captureMessage(message: String, level: SentryLevel = SentryLevel.ERROR) {
        try {
            Sentry.captureMessage(message, level)
        } catch (e: Exception) {
            Log.e(TAG, "captureMessage 失败", e)
        }
    }

    /**
     * 强制刷新事件队列。
     */
    fun flush(timeoutMillis: Long) {
        // Before `markEnabled` is called this method returns at once, without touching the SDK
        // queue.
        if (!enabled) return
        try {
            Sentry.flush(timeoutMillis)
        } catch (e: Exception) {
            Log.e(TAG, "flush 失败", e)
        }
    }
}
