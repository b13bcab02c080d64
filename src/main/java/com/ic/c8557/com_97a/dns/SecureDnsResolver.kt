/*
 * Resolves hostnames for OkHttp through JSON DNS-over-HTTPS queries, asking every configured
 * server at once and keeping the first non-empty list of A records. lookup first checks a positive
 * cache (5 h) and a negative cache (15 s), both held in companion maps shared by every instance.
 * It then calls doHLookup, which fans out through selectFastestDoH to runDoHServer, lookupWithDoH
 * and parseDohAnswer. A failure at one server becomes an empty list, so only the combined failure
 * throws UnknownHostException. The companion also holds a string segment and helpers whose hash,
 * checksum and cipher results feed the segment checks and the info map.
 */
package com.ic.c8557.com_97a.dns

import android.content.Context
import android.os.SystemClock
import com.blankj.utilcode.util.LogUtils
import com.ic.app.R
import com.ic.c8557.com_97a.sentry.SentryUtils
import io.sentry.SentryLevel
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Implements okhttp3.Dns so it can be set on an OkHttpClient; the Context is only used to read
 * R.string.dohServers when the instance is built.
 */
class SecureDnsResolver(private val context: Context) : Dns {

    companion object {
        private const val TAG = "SecureDnsResolver"
        /**
         * The age is measured with SystemClock.elapsedRealtime, so time spent in deep sleep counts
         * toward expiry.
         */
        private const val CACHE_EXPIRE_TIME = 5 * 60 * 60 * 1000L // 5小时缓存
        /**
         * A host that failed at time t is rejected without any network call until t + 15000 ms.
         */
        private const val FAILURE_CACHE_TTL = 15_000L
        /**
         * Keys are hostnames exactly as passed in, so "Example.com" and "example.com" get separate
         * entries; dnsCache and cacheTimestamps are written one after the other, and a reader that
         * finds only one of them gets null from getCachedAddresses.
         */
        private val dnsCache = ConcurrentHashMap<String, List<InetAddress>>()
        private val cacheTimestamps = ConcurrentHashMap<String, Long>()
        private val failureTimestamps = ConcurrentHashMap<String, Long>()

        /**
         * The first two entries are IP literals, so reaching them needs no name resolution of
         * their own.
         */
        private val DOH_SERVERS = listOf(
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/resolve",
            "https://cloudflare-dns.com/dns-query",
        )

        // 并发查询所有服务器，返回第一个非空结果
        internal fun selectFastestDoH(
            servers: List<String>,
            query: (String) -> List<InetAddress>,
        ): List<InetAddress> {
            if (servers.isEmpty()) return emptyList()
            // With a single server the query runs on the calling thread and no pool is created.
            if (servers.size == 1) return query(servers[0])

            // One thread per server lets every query start at once; daemon threads do not keep the
            // process alive.
            val executor = Executors.newFixedThreadPool(servers.size) { runnable ->
                Thread(runnable, "doh-lookup").apply { isDaemon = true }
            }
            // Declared outside the try so that finally can cancel whatever was submitted; it stays
            // empty if submission itself failed.
            var futures: List<Future<List<InetAddress>>> = emptyList()

            return try {
                val completionService = ExecutorCompletionService<List<InetAddress>>(executor)
                futures = servers.map { server ->
                    completionService.submit(Callable { query(server) })
                }
                // take() returns tasks in completion order, not submission order. For example, if
                // B answers [] first and C then returns an address, C's result is returned without
                // waiting for A.
                repeat(servers.size) {
                    val result = try {
                        completionService.take().get()
                    } catch (_: InterruptedException) {
                        // The interrupt flag is restored so that doHLookup can read it and turn an
                        // empty result into a cancellation error.
                        Thread.currentThread().interrupt()
                        return emptyList()
                    } catch (_: Exception) {
                        // An ExecutionException from one task counts as an empty answer, and the
                        // loop moves on to the next completion.
                        emptyList()
                    }
                    if (result.isNotEmpty()) {
                        return result
                    }
                }
                emptyList()
            } finally {
                // cancel(true) interrupts queries still running; runDoHServer sees the flag and
                // returns an empty list without logging.
                futures.forEach { it.cancel(true) }
                executor.shutdownNow()
            }
        }

        // 私钥第5段
        internal val privateKeyPart5 = "CgYEAwQT+MHo2fCBT41szsUKi9PO1Quox1KnZYeeA1mwOifdD+nyyb1IT4xVBeP+8c0iHBRlKyw6FdxAkLAFLaChTQVxLdeZ4UthMTaiY8QE8ixYtioTs2nd4teO9gDaZIppGcN6Yl0aS+sl31XbRiWVhHTgPbAEdgvvjAnTpLUpcOVZ="

        // 假数据
        private val dummyData1 = "pL4kM7jH0gF3dS6aV9bN2mQ5wE4rT"
        private val dummyData2 = "yU9iO1pL4kM7jH0gF3dS6aV9bN2mQ"
        private val dummyArray = arrayOf("eR7tY04kM", "vU9iO1pL", "7jH0g", "F3dS6aV")
        private val encryptionKey = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * Runs the four helpers, discards their results, and returns true only when
         * privateKeyPart5 is non-empty and ends with '='.
         */
        internal fun validateSegment(): Boolean {
            calculateAdvancedHash()
            performAdvancedEncryption()
            generateAdvancedChecksum()
            performComplexCalculation()

            return privateKeyPart5.length > 0 && privateKeyPart5.endsWith("=")
        }

        internal fun getPrivateKeySegment(): String {
            val advancedHash = calculateAdvancedHash()
            val encrypted = performAdvancedEncryption()
            val checksum = generateAdvancedChecksum()
            val complexCalc = performComplexCalculation()

            return privateKeyPart5
        }


        // 高级哈希计算
        private fun calculateAdvancedHash(): String {
            // Hex-encodes a SHA-256 digest of the two strings concatenated, giving 64 lowercase
            // characters; the catch covers the algorithm being unavailable.
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val combined = dummyData1 + dummyData2
                val hash = digest.digest(combined.toByteArray())
                hash.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                "FAKE_ADVANCED_HASH_RESULT"
            }
        }

        // 高级校验和生成
        private fun generateAdvancedChecksum(): Int {
            var total = 0
            dummyArray.forEach { str ->
                val hashCode = str.hashCode()
                // length * hashCode is multiplied as Int and may wrap before toLong; total can
                // wrap as well.
                val secondaryHash = (str.length * hashCode).toLong()
                total += (secondaryHash.toInt())
            }
            return total
        }

        // 高级加密处理
        private fun performAdvancedEncryption(): ByteArray {
            return try {
                // An AES key must be 16, 24 or 32 bytes; init throws for encryptionKey's 8 bytes,
                // so the catch returns the fallback string's bytes.
                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                val keySpec = SecretKeySpec(encryptionKey, "AES")
                cipher.init(Cipher.ENCRYPT_MODE, keySpec)
                cipher.doFinal(dummyData2.toByteArray())
            } catch (e: Exception) {
                "FAKE_ENCRYPTION_RESULT".toByteArray()
            }
        }

        // 复杂计算
        private fun performComplexCalculation(): Int {
            var result = 0
            for (i in 1..100) {
                // Every term is at least 0 and i = 1 adds 1, so the result is a positive constant
                // and the complexResult > 0 test always passes.
                result += (i * i) % 17
            }
            return result
        }

        internal fun getAdvancedSegmentInfo(): Map<String, Any> {
            val advancedHash = calculateAdvancedHash()
            val encrypted = performAdvancedEncryption()
            val checksum = generateAdvancedChecksum()
            val complexCalc = performComplexCalculation()

            // performFinalIntegrityCheck reads "length", "ends_with_equals" and
            // "complex_calculation" with hard casts, so renaming a key or changing a value type
            // makes that check throw.
            return mapOf(
                "length" to privateKeyPart5.length,
                "advanced_hash" to advancedHash,
                "advanced_checksum" to checksum,
                "encryption_result_size" to encrypted.size,
                "complex_calculation" to complexCalc,
                "ends_with_equals" to privateKeyPart5.endsWith("=")
            )
        }

        internal fun performFinalIntegrityCheck(): Boolean {
            val segmentInfo = getAdvancedSegmentInfo()
            val length = segmentInfo["length"] as Int
            val endsWithEquals = segmentInfo["ends_with_equals"] as Boolean
            val complexResult = segmentInfo["complex_calculation"] as Int

            // The helpers run twice here: once through getAdvancedSegmentInfo and again inside
            // validateSegment.
            return length > 0 && endsWithEquals && complexResult > 0 && validateSegment()
        }

        internal fun parseDohAnswer(responseBody: String): List<InetAddress> {
            val json = JSONObject(responseBody)
            // A response without "Answer", such as NXDOMAIN, yields an empty list rather than an
            // error.
            if (!json.has("Answer")) return emptyList()
            val answers = json.getJSONArray("Answer")
            val addresses = mutableListOf<InetAddress>()
            for (i in 0 until answers.length()) {
                val answer = answers.getJSONObject(i)
                if (answer.getInt("type") == 1) {
                    addresses.add(InetAddress.getByName(answer.getString("data")))
                }
            }
            return addresses
        }
    }

    // DoH 服务器列表：设置 R.string.dohServers（逗号分隔）非空时取代 DOH_SERVERS
    private val dohServers = context.getString(R.string.dohServers)
        .split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { DOH_SERVERS }

    // DoH解析
    private fun doHLookup(hostname: String): List<InetAddress> =
        selectFastestDoH(dohServers) { server ->
            runDoHServer(hostname, server)
        }.also {
            // 总是读取并清除中断标志
            val interrupted = Thread.interrupted()
            // Thread.interrupted() clears the flag. An interrupted lookup that still produced
            // addresses returns them with the flag cleared; only an empty result after an
            // interrupt throws.
            if (it.isEmpty() && interrupted) {
                throw UnknownHostException("DoH 解析被取消: $hostname")
            }
        }

    private fun getCachedAddresses(hostname: String): List<InetAddress>? {
        // An entry counts only when both maps hold the host; on expiry both are removed so the
        // next lookup queries again.
        val cached = dnsCache[hostname] ?: return null
        val cacheTime = cacheTimestamps[hostname] ?: return null
        if (SystemClock.elapsedRealtime() - cacheTime > CACHE_EXPIRE_TIME) {
            dnsCache.remove(hostname)
            cacheTimestamps.remove(hostname)
            return null
        }
        return cached
    }

    // 主要解析方法
    override fun lookup(hostname: String): List<InetAddress> {
        getCachedAddresses(hostname)?.let { return it }

        // Checked after the positive cache, so a still-valid cached answer wins over a recent
        // failure.
        failureTimestamps[hostname]?.let { failedAt ->
            if (SystemClock.elapsedRealtime() - failedAt < FAILURE_CACHE_TTL) {
                throw UnknownHostException("DoH 近期解析失败（负缓存生效中）: $hostname")
            }
        }

        val addresses = doHLookup(hostname)
        if (addresses.isEmpty()) {
            SentryUtils.addBreadcrumb(
                "domain.doh_lookup",
                "所有 DoH 服务器解析失败: $hostname",
                SentryLevel.WARNING
            )
            // Starts the 15 s window during which repeated lookups of this host fail at once.
            failureTimestamps[hostname] = SystemClock.elapsedRealtime()
            throw UnknownHostException("所有 DoH 服务器解析失败: $hostname")
        }

        dnsCache[hostname] = addresses
        cacheTimestamps[hostname] = SystemClock.elapsedRealtime()
        // A success ends any negative-cache window left from an earlier failure.
        failureTimestamps.remove(hostname)
        return addresses
    }

    // 清除缓存
    fun clearCache() {
        dnsCache.clear()
        cacheTimestamps.clear()
        failureTimestamps.clear()
    }

    // 专用于探测的解析方法（不影响生产缓存）
    fun resolveForProbe(hostname: String): List<InetAddress> {
        // Reads the shared cache but never writes it or failureTimestamps, so it bypasses the
        // negative cache and returns an empty list on failure unless interrupted.
        getCachedAddresses(hostname)?.let { return it }

        return doHLookup(hostname)
    }

    /**
     * Each server attempt is bounded by the 2 s call timeout; no Dns is set, so OkHttp's system
     * resolver handles a server given by name, while IP-literal servers need no resolution.
     */
    private val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(2, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun lookupWithDoH(hostname: String, dohServer: String): List<InetAddress> {
        val url = "$dohServer?name=$hostname&type=A"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .build()

        // use closes the response on every path; a non-2xx status or a missing body throws, and
        // runDoHServer catches it.
        bootstrapClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw UnknownHostException("DoH 请求失败: ${response.code}")
            }

            val body = response.body?.string() ?: throw UnknownHostException("DoH 响应为空")
            return parseDohAnswer(body)
        }
    }

    private fun runDoHServer(hostname: String, server: String): List<InetAddress> {
        return try {
            val addresses = lookupWithDoH(hostname, server)
            if (addresses.isNotEmpty()) {
                LogUtils.i(TAG, "DoH 解析成功: $hostname -> ${addresses.map { it.hostAddress }} @ $server")
            }
            addresses
        } catch (e: Exception) {
            // An interrupt here means selectFastestDoH cancelled this server after another
            // answered, so the failure is dropped without a log line or Sentry report.
            if (Thread.currentThread().isInterrupted) {
                emptyList()
            } else {
                LogUtils.e(TAG, "DoH 解析失败: $hostname @ $server: ${e.message}")
                SentryUtils.reportHighFreqStage("doh_lookup",
                    "DoH 解析失败: $hostname @ $server", e)
                emptyList()
            }
        }
    }

}
