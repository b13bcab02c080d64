/*
 * Lazily builds and caches three OkHttp clients that share the same timeouts and retry-on-failure
 * setting. The main client resolves hosts through a shared SecureDnsResolver, the probe client
 * resolves through its resolveForProbe, and the simple client keeps OkHttp's default DNS. Each of
 * the four getters uses double-checked locking on this object's monitor with a @Volatile field, so
 * each field is built at most once until it is reset. resetClient clears the resolver cache, drops
 * the main and probe clients, and rebuilds the main one, while the simple client is kept.
 */
package com.ic.c8557.com_97a.dns

import android.annotation.SuppressLint
import android.content.Context
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * 安全的OkHttpClient单例
 * 
 * 特性:
 * - 使用 SecureDnsResolver 进行 DNS 解析
 * - 支持清除 DNS 缓存
 */
object SecureHttpClient {

    /**
     * Timeouts are in seconds and are applied to all three clients.
     */
    private const val DEFAULT_TIMEOUT = 5L // 默认超时时间（秒）
    private const val DEFAULT_CONNECT_TIMEOUT = 5L // 连接超时（秒）

    /**
     * The resolver is built from applicationContext, so this static field holds the application
     * context rather than an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var dnsResolver: SecureDnsResolver? = null

    @Volatile
    private var instance: OkHttpClient? = null

    /** DoH 探测专用：使用 resolveForProbe 解析，无拦截器 */
    @Volatile
    private var probeInstance: OkHttpClient? = null

    /** 简单客户端：只使用系统DNS，不使用拦截器 */
    @Volatile
    private var simpleInstance: OkHttpClient? = null

    /**
     * 获取OkHttpClient实例（双重检查锁）
     */
    fun getInstance(context: Context): OkHttpClient {
        // Re-entrant locking: createClient calls getDnsResolver, which takes the same monitor
        // again. JVM monitors are re-entrant, so this cannot deadlock.
        return instance ?: synchronized(this) {
            instance ?: createClient(context).also { instance = it }
        }
    }

    /**
     * 获取 DNS 解析器（单例，基于 applicationContext 创建）
     */
    fun getDnsResolver(context: Context): SecureDnsResolver {
        return dnsResolver ?: synchronized(this) {
            // Built once and shared by the main and probe clients, so clearing its cache affects
            // both.
            dnsResolver ?: SecureDnsResolver(context.applicationContext).also { dnsResolver = it }
        }
    }

    /**
     * 获取探测用 OkHttpClient（仅 DoH 解析能力，无拦截器）
     * 供 DoH 类型选择时测试 URL 可用性。
     */
    fun getProbeInstance(context: Context): OkHttpClient {
        return probeInstance ?: synchronized(this) {
            probeInstance ?: createProbeClient(context).also { probeInstance = it }
        }
    }

    /**
     * 获取简单的OkHttpClient实例（只使用系统DNS，不使用拦截器）
     */
    fun getSimpleInstance(): OkHttpClient {
        return simpleInstance ?: synchronized(this) {
            simpleInstance ?: createSimpleClient().also { simpleInstance = it }
        }
    }

    /**
     * 创建简单的OkHttpClient（只使用系统DNS，不使用拦截器）
     */
    private fun createSimpleClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * 创建DoH 探测专用客户端（仅通过 SecureDnsResolver.resolveForProbe 解析，无拦截器）。
     * 解析结果为空时抛出 UnknownHostException。
     */
    private fun createProbeClient(context: Context): OkHttpClient {
        // Reuses the shared resolver, so probe lookups and main lookups go through the same
        // instance.
        val resolver = getDnsResolver(context)
        val probeDns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val list = resolver.resolveForProbe(hostname)
                // Turns an empty lookup result into UnknownHostException, so the probe request
                // fails as a resolution error instead of continuing with no addresses.
                if (list.isEmpty()) throw UnknownHostException("探测 DoH 解析为空: $hostname")
                return list
            }
        }

        return OkHttpClient.Builder()
            .dns(probeDns)
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * 创建OkHttpClient（私有方法）
     */
    private fun createClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .dns(getDnsResolver(context)) // 使用 SecureDnsResolver 解析
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * 清除DNS缓存
     * 当需要刷新DNS解析结果时调用
     */
    @Synchronized
    fun clearDnsCache() {
        // Does nothing if no resolver has been created yet. It holds the same monitor as the
        // getters.
        dnsResolver?.clearCache()
    }

    /**
     * 重置客户端
     */
    @Synchronized
    fun resetClient(context: Context) {
        clearDnsCache()
        // Nulling the field only makes the next getInstance build a new client. References that
        // callers already hold still point to the old client.
        instance = null
        probeInstance = null
        // 不重置 simpleInstance
        getInstance(context)
    }
}
