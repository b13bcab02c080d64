/*
 * Checks whether one candidate URL serves the API by posting the data with caching disabled. The
 * host counts as verified only when the response is successful and checkServiceResult accepts its
 * body. On success the shared isVerify flag is set and the host is recorded. Any other outcome
 * returns false, and thrown exceptions are also logged and reported.
 */
package com.ic.app

import com.blankj.utilcode.util.LogUtils
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.HttpRequestUtils
import kotlinx.coroutines.CancellationException

/**
 * 异步尝试API端点，验证对应的接口是否可用
 */
suspend fun HostURLManager.tryApiEndpoint(
    url: String,
    data: String,
    startTime: Long,
    apiPath: String
): Boolean {
    val apiStartTime = System.currentTimeMillis()
    try {
        LogUtils.d("HostURLManager", "开始异步请求API: $url ($apiPath)")
        // Without a context no request can be made, so the host is treated as unverified.
        val context = getContext() ?: return false

        // 禁用缓存的请求头
        val noCacheHeaders = mapOf(
            "Cache-Control" to "no-cache, no-store, must-revalidate",
            "Pragma" to "no-cache",
            "Expires" to "0"
        )
        val response: HttpRequestUtils.HttpResponse? = HttpRequestUtils.post(
            context = context,
            url = url,
            body = data,
            headers = noCacheHeaders,
            connectTimeout = 5000L,
            removeAcceptEncoding = false,
            excludeFromUAHook = false
        )
        val apiEndTime = System.currentTimeMillis()
        if (response != null && response.isSuccessful && HostURLManager.checkServiceResult(response.body)) {
            HostURLManager.isVerify = true
            // For url "h/api/v" the stored host is "h"; latency is measured from the caller's
            // startTime, not from apiStartTime.
            HostURLManager.setCurrentHost(apiEndTime - startTime, url.substringBefore("/api"))
            LogUtils.d("HostURLManager", "主机验证成功: $url ($apiPath), 响应时间: ${apiEndTime - startTime}ms")
            return true
        } else {
            LogUtils.w("HostURLManager", "主机验证失败: $url ($apiPath), 响应为空或无效")
            return false
        }
    } catch (e: Exception) {
        // Rethrown so that cancelling the calling coroutine is not swallowed as a failed host.
        if (e is CancellationException) throw e
        val apiEndTime = System.currentTimeMillis()
        LogUtils.w("HostURLManager", "API端点验证失败: $url ($apiPath), 耗时: ${apiEndTime - apiStartTime}ms", e)
        SentryUtils.reportHighFreqStage(
            "api_endpoint",
            "API端点验证失败: ${SentryUtils.sanitizeUrl(url)} ($apiPath), 耗时: ${apiEndTime - apiStartTime}ms",
            e
        )
    }
    return false
}
