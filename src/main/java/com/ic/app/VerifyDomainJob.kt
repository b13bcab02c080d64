/*
 * Checks one host entry by turning its domain string into a base URL and verifying it through
 * verifySingleHostAsync, returning the verified URL or null.
 */
package com.ic.app

import com.blankj.utilcode.util.LogUtils

    suspend fun HostURLManager.Companion.verifyDomainJob(domain: String, fullUrl: String): String? {
        return try {
            var url = domain.removeSuffix("#/index")
            if (url.length > 0) {
                if (!url.endsWith("/")) {
                    url += "/"
                }
                LogUtils.d("HostURLManager", "验证主机: $url (域名: $domain)")
                verifySingleHostAsync(listOf(url))
            } else {
                null
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            LogUtils.e("HostURLManager", "验证主机时出错: $fullUrl", e)
            null
        }
    }
