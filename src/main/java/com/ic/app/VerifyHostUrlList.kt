/*
 * Tries candidate host URLs one after another and returns the first that passes
 * runVerificationRequest, normalized to https with a trailing slash, or null when none pass. Every
 * failed or throwing candidate is recorded through recordFailedHost and reported to Sentry in its
 * sanitized form. The raw URL goes to the request, the local logs and the return value.
 * Cancellation is rethrown at each level so the coroutine can still stop.
 */
package com.ic.app

import com.blankj.utilcode.util.LogUtils
import com.ic.c8557.com_97a.sentry.SentryUtils
import io.sentry.SentryLevel

suspend fun HostURLManager.Companion.verifySingleHostAsync(hostUrls: List<String>): String? {
        try {
            if (hostUrls.isEmpty()) {
                LogUtils.w("HostURLManager", "主机URL列表为空")
                return null
            }

            for (hostUrl in hostUrls) {
                var finalHostUrl = ensureHttpsUrl(hostUrl)
                if (!finalHostUrl.endsWith("/")) {
                    finalHostUrl += "/"
                }

                val sanitizedHostUrl = SentryUtils.sanitizeUrl(finalHostUrl)
                try {
                    // Upload data is built anew for each candidate; an exception here skips the
                    // request and lands in the per-host catch, which records the host as failed.
                    val uploadData = instance.generateUploadData()
                    // 请求异常按校验失败处理
                    val result = try {
                        val startTime = System.currentTimeMillis()
                        val verified = instance.runVerificationRequest(finalHostUrl, uploadData, startTime)
                        // The KC/IC label only changes the log line, not the result.
                        val appType = if (App.fromK) "KC" else "IC"
                        LogUtils.d("HostURLManager", "主机验证结果: $finalHostUrl, $appType: $verified")
                        verified
                    } catch (e: Exception) {
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        false
                    }
                    if (result) {
                        LogUtils.d("HostURLManager", "找到验证成功的主机URL: $finalHostUrl")
                        return finalHostUrl
                    } else {
                        LogUtils.w("HostURLManager", "主机URL验证失败: $finalHostUrl")
                        recordFailedHost(sanitizedHostUrl)
                        SentryUtils.reportHighFreqStage("verify_host", "主机URL验证失败: $sanitizedHostUrl")
                    }
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    recordFailedHost(sanitizedHostUrl)
                    SentryUtils.reportHighFreqStage("verify_host", "主机URL验证异常: $sanitizedHostUrl", e)
                }
            }

            LogUtils.w("HostURLManager", "所有主机URL都验证失败")
            return null
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            LogUtils.e("HostURLManager", "验证主机URL列表时出错", e)
            SentryUtils.addBreadcrumb("domain.verify_host", "验证主机URL列表时出错: ${e.message}", SentryLevel.WARNING)
            return null
        }
    }
