/*
 * Verifies every entry of a host map in parallel on the IO dispatcher and reports whether any
 * entry passed. When a host was in use before the run, its domain is not among the passing ones,
 * and currentHost has since moved to another non-empty value, hostChangeListener is told of the
 * switch.
 */
package com.ic.app

import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

suspend fun HostURLManager.Companion.verifyHostMap(hostMap: Map<String, String>): Boolean = withContext(Dispatchers.IO) {
        // An empty map returns false at once, so the listener is never invoked.
        if (hostMap.isEmpty()) return@withContext false
        LogUtils.d("HostURLManager", "开始并发验证${hostMap.size}个主机的可用性")
        val previousHost = currentHost
        // 键为完整 URL，值为域名
        val successfulDomains = hostMap.map { (fullUrl, domain) ->
            async {
                // Exceptions other than cancellation are caught inside verifyDomainJob, so a
                // failing host gives null instead of failing awaitAll.
                verifyDomainJob(domain, fullUrl)
            }
        }.awaitAll().filterNotNull()
        val hasSuccess = successfulDomains.isNotEmpty()
        val previousDomain = previousHost?.let { domainOf(it) }
        val successDomainSet = successfulDomains
            .mapNotNull { domainOf(it) }
            .toSet()
        val prevInSuccessSet = previousDomain != null && previousDomain in successDomainSet
        if (hasSuccess && !prevInSuccessSet && previousHost != null) {
            val newHost = currentHost
            if (!newHost.isNullOrEmpty() && newHost != previousHost) {
                LogUtils.w("HostURLManager", "WebView 域名未通过校验，触发切换: $previousHost -> $newHost")
                hostChangeListener?.invoke(previousHost, newHost)
            }
        }
        hasSuccess
    }
