/*
 * Sends GET and form-encoded POST requests with OkHttp and returns the status, body text and
 * success flag, or null when no usable response exists. Both methods build a request with
 * newRequest, then run it synchronously through execute on a copy of a base client with per-call
 * timeouts. Non-2xx replies still come back as HttpResponse. Null means a malformed URL, a
 * transport error or, for GET with verifyHost, a reply from another host.
 */
package com.ic.c8557.com_97a.utils

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.ic.app.BuildConfig
import com.ic.c8557.com_97a.dns.SecureHttpClient
import com.ic.c8557.com_97a.sentry.SentryUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP 请求工具（OkHttp）。
 * 未指定 baseClient 时使用 SecureHttpClient（DoH 解析）；请求失败返回 null。
 */
object HttpRequestUtils {

    private const val TAG = "HttpRequestUtils"

    class HttpResponse(val isSuccessful: Boolean, val body: String, val code: Int)

    /**
     * @param removeAcceptEncoding 为 true 时要求服务端不压缩
     * @param verifyHost 为 true 时响应须来自请求的主机（被重定向到其他主机视为无响应）
     * @param reportMalformed URL 不合法时是否上报
     */
    fun get(
        context: Context?,
        url: String,
        headers: Map<String, String>? = null,
        connectTimeoutMs: Long = 5000L,
        removeAcceptEncoding: Boolean = false,
        verifyHost: Boolean = false,
        baseClient: OkHttpClient? = null,
        reportMalformed: Boolean = true,
    ): HttpResponse? {
        /**
         * GET never adds the app User-Agent.
         */
        val builder = newRequest(url, headers, removeAcceptEncoding, false, reportMalformed) ?: return null
        return execute(context, builder.get().build(), connectTimeoutMs, verifyHost, baseClient)
    }

    /**
     * @param excludeFromUAHook 为 true 时不追加应用 UA 标识
     */
    fun post(
        context: Context?,
        url: String,
        body: String,
        headers: Map<String, String>? = null,
        connectTimeout: Long = 5000L,
        removeAcceptEncoding: Boolean = false,
        excludeFromUAHook: Boolean = false,
    ): HttpResponse? {
        // POST always reports malformed URLs, and it adds the app User-Agent unless
        // excludeFromUAHook is true.
        val builder = newRequest(url, headers, removeAcceptEncoding, !excludeFromUAHook, true) ?: return null
        val requestBody = body.toRequestBody("application/x-www-form-urlencoded; charset=utf-8".toMediaType())
        return execute(context, builder.post(requestBody).build(), connectTimeout, false, null)
    }

    private fun newRequest(
        url: String,
        headers: Map<String, String>?,
        removeAcceptEncoding: Boolean,
        addAppUserAgent: Boolean,
        reportMalformed: Boolean,
    ): Request.Builder? {
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            LogUtils.w(TAG, "URL 不合法: $url")
            if (reportMalformed) SentryUtils.reportHighFreqStage("http_malformed_url", "URL 不合法: ${SentryUtils.sanitizeUrl(url)}")
            return null
        }
        val builder = Request.Builder().url(httpUrl)
        // Caller headers go first, so the Accept-Encoding and User-Agent set below replace any
        // caller values for those names.
        headers?.forEach { (name, value) -> builder.header(name, value) }
        if (removeAcceptEncoding) builder.header("Accept-Encoding", "identity")
        if (addAppUserAgent) builder.header("User-Agent", "okhttp Apk/${BuildConfig.VERSION_NAME}")
        return builder
    }

    private fun execute(
        context: Context?,
        request: Request,
        timeoutMs: Long,
        verifyHost: Boolean,
        baseClient: OkHttpClient?,
    ): HttpResponse? {
        // newBuilder keeps the base client's other settings. Only the connect and read timeouts
        // change, both to timeoutMs (5000 ms by default), and the write timeout is left as it is.
        val client = (baseClient ?: context?.let { SecureHttpClient.getInstance(it) } ?: SecureHttpClient.getSimpleInstance())
            .newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (verifyHost && response.request.url.host != request.url.host) {
                    LogUtils.w(TAG, "响应来自其他主机: ${response.request.url.host} (请求 ${request.url.host})")
                    // This returns from execute itself, not just the lambda, and use still closes
                    // the response first.
                    return null
                }
                // The body is read fully into a string here, before use closes the response. A
                // missing body becomes empty text.
                HttpResponse(response.isSuccessful, response.body?.string() ?: "", response.code)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a null result.
            throw e
        } catch (e: Exception) {
            LogUtils.d(TAG, "请求失败: ${request.url} ${e.message}")
            null
        }
    }
}
