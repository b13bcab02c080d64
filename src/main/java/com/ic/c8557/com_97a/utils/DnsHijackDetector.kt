/*
 * Picks the first URL in a priority-ordered list whose version-check request gets a response.
 * detectDnsHijack passes the real network state and probe into selectUsableUrl. That method walks
 * the list in order, skips entries without a parseable host, stops at the first success and
 * reports each URL whose probe fails. Cancellation is rethrown both at the public entry and inside
 * the probe. Other exceptions become a null probe result, or at the top level a fallback to the
 * first listed URL.
 */
package com.ic.c8557.com_97a.utils

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.ic.c8557.com_97a.dns.SecureHttpClient
import com.ic.c8557.com_97a.sentry.SentryUtils
import io.sentry.SentryLevel
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * 域名 DNS 劫持检测器
 *
 * 对域名列表做逐个探测，返回首个接口可用的 URL。
 * 全部不可达时返回 null。
 */
object DnsHijackDetector {

    private const val TAG = "DnsHijackDetector"

    /** 单域名探测超时 2 秒 */
    private const val PROBE_TIMEOUT = 2000L

    /**
     * 检测域名列表并返回首个可用 URL
     *
     * @param context       用于获取探测用的 OkHttpClient 并发起请求
     * @param domainUrls    域名列表（按优先级排序）
     * @param onDomainUnusable 每个不可用域名都会回调
     * @return 首个接口可用的 URL；全部不可用/列表为空/网络断开时返回 null；检测异常时返回列表首个 URL
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun detectDnsHijack(
        context: Context,
        domainUrls: List<String>,
        onDomainUnusable: ((String) -> Unit)? = null,
    ): String? {
        return try {
            LogUtils.d(TAG, "开始检测域名列表，共${domainUrls.size}个URL")
            selectUsableUrl(
                domainUrls = domainUrls,
                isNetworkConnected = { NetworkUtils.isConnected() },
                probe = { url -> probeUsable(context, url) },
                onDomainUnusable = FunctionDispatcher(onDomainUnusable ?: {}, 0) as (String) -> Unit,
            )
        } catch (e: CancellationException) {
            // 协程取消需正常传播给调用方，不可吞 CancellationException。
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "域名列表DNS劫持检测异常", e)
            SentryUtils.reportDomainStage(
                "dns_detect",
                "域名列表DNS劫持检测异常",
                e,
            )
            // Unlike the null returned when every probe fails, an unexpected error returns the
            // first URL, or null for an empty list.
            domainUrls.firstOrNull()
        }
    }

    /**
     * 按列表挑第一个可用 URL
     *
     * 返回 null 表示"全部不可达，不兜底"。
     *
     * @param domainUrls         域名列表
     * @param isNetworkConnected 网络是否可用
     * @param probe              单 URL 探测 `true=接口可用` / `false=不可达` / `null=探测异常（跳过，不回调）`
     * @param onDomainUnusable   域名不可用回调（埋点/通知）
     * @param onAllUnusable      全部不可用回调，参数为列表长度
     * @return 第一个可用 URL；不可达/列表为空/网络断开时返回 null
     */
    internal suspend fun selectUsableUrl(
        domainUrls: List<String>,
        isNetworkConnected: () -> Boolean,
        probe: suspend (String) -> Boolean?,
        onDomainUnusable: (String) -> Unit = { url -> reportUnusable(url) },
        onAllUnusable: (Int) -> Unit = { totalTried ->
            LogUtils.w(TAG, "所有域名都不可达 (本轮探测 $totalTried 个)")
            SentryUtils.addBreadcrumb(
                category = "domain.dns_detect",
                message = "DNS 探测：本轮 $totalTried 个域名全部不可达",
                level = SentryLevel.WARNING,
            )
        },
    ): String? {
        // With no connection nothing is probed and onAllUnusable is not called.
        if (!isNetworkConnected()) return null

        for (url in domainUrls) {
            // hostname 为空或无法解析的 URL 直接跳过，不发 probe
            val hostname = extractHostname(url)
            if (hostname.isNullOrEmpty()) continue

            // Probes run one after another, each awaited before the next URL is tried.
            when (probe(url)) {
                true -> return url
                false -> {
                    onDomainUnusable(url)
                    continue
                }
                // A null result means the probe itself threw, so the URL is skipped without
                // calling onDomainUnusable.
                null -> continue
            }
        }

        // The count passed is the full list size, including URLs skipped for a missing host or a
        // null probe. For example, three URLs where one has no host and two fail still report 3.
        onAllUnusable(domainUrls.size)
        return null
    }

    /** 从 URL 提取 hostname；URL 格式非法则返回 null */
    private fun extractHostname(url: String): String? {
        return try {
            // A string without a scheme, such as "example.com", makes URL throw, so null is
            // returned and the entry is skipped.
            URL(url).host
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 单地址可用性探测：请求该域名下的版本检查接口，拿到响应即算可用。
     *
     * @return true=可用，false=无响应，null=探测异常（已记录日志并上报）
     */
    private suspend fun probeUsable(context: Context, url: String): Boolean? {
        val versionCheckUrl = VersionCheckApi.urlFor(url)
        return try {
            val probeClient = SecureHttpClient.getProbeInstance(context)
            val result = com.ic.c8557.com_97a.utils.HttpRequestUtils.get(
                context = context,
                url = versionCheckUrl,
                connectTimeoutMs = PROBE_TIMEOUT,
                verifyHost = true,
                baseClient = probeClient,
                reportMalformed = false,
            )
            // Any non-null result from the request counts as usable, so availability depends only
            // on getting a response, not on its content.
            result != null
        } catch (e: CancellationException) {
            // 取消是控制流，重抛给调用方，不当作探测异常上报。
            throw e
        } catch (e: Exception) {
            LogUtils.e(TAG, "域名探测异常: $versionCheckUrl", e)
            SentryUtils.reportHighFreqStage(
                "dns_probe",
                "域名探测异常: ${SentryUtils.sanitizeUrl(versionCheckUrl)}",
                e,
            )
            // Returning null instead of false keeps a thrown probe from being reported as an
            // unusable domain.
            null
        }
    }


    /** 域名不可用：埋点后通知调用方（FunctionDispatcher 的 case 0） */
    internal fun reportUnusableAndNotify(url: String, notify: (String) -> Unit) {
        // Logging and reporting happen before notify runs, so they take place even if notify
        // throws.
        reportUnusable(url)
        notify(url)
    }

    /** 域名不可用：记录日志 + 埋点 */
    private fun reportUnusable(url: String) {
        LogUtils.w(TAG, "域名不可用: $url")
        SentryUtils.reportHighFreqStage(
            "dns_detect",
            "域名不可用: ${SentryUtils.sanitizeUrl(url)}",
        )
    }
}
