/*
 * Chooses and keeps the base URL the app loads, shared process-wide through companion fields.
 * initFullScan merges the cached order (MMKV CURRENT_URL) with the built-in webUrl list and puts
 * the first entry in currentHost at once. It then awaits performOriginalVerificationAsync, which
 * probes those candidates, then a list fetched from an RSA-decrypted OSS address, and finally
 * hands off to a VerificationFallbackListener after DNS hijack detection. A passing probe sets
 * isVerify before calling setCurrentHost, which switches currentHost only for a strictly faster
 * time and writes a winner-first order back to the cache. Probes read the Context from contextRef,
 * so initFullScan must set it before they run; fallbackToNextHost walks untried candidates after a
 * load failure.
 */
package com.ic.app

import android.content.Context
import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.ic.c8557.com_97a.sentry.SentryReportPolicy
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.ic.c8557.com_97a.utils.DnsHijackDetector
import com.ic.c8557.com_97a.utils.HttpRequestUtils
import com.ic.c8557.com_97a.utils.MMKVUtils
import com.ic.c8557.com_97a.utils.RSAUtils
import com.ic.c8557.com_97a.utils.SecureKeyManager
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 域名管理器 - 处理域名验证、更新和轮询逻辑
 */
class HostURLManager private constructor() {

    /**
     * Appended straight after the host key with no separator, so a request URL has a slash before
     * the path only when the key ends with one; runVerificationRequest picks one of the two by
     * App.fromK.
     */
    private val API_VERIFY_IC = "api/v/app/valid"
    private val API_VERIFY_KC = "api/grape/callback/common/app/valid"

    companion object {
        private const val dummyKey1 = "FAKE_KEY_SEGMENT_FOR_OBFUSCATION_PURPOSE_ONLY"
        private const val dummyKey2 = "ANOTHER_DUMMY_STRING_TO_CONFUSE_REVERSE_ENGINEERS"

        /**
         * Holds a key of hosts or ossHosts as it was configured, not the protocol-plus-host value
         * of the map; preHost, initFullScan, setCurrentHost and fallbackToNextHost write it.
         */
        @Volatile
        internal var currentHost: String? = null // 当前域名
        /**
         * Filled from the decrypted OSS list only after the first probe round fails;
         * fallbackToNextHost and persistHostOrderWithWinner put its keys after those of hosts.
         */
        @Volatile
        private var ossHosts: Map<String, String>? = null // oss域名（内部使用，外部通过getCurrentHost获取最优域名）
        @Volatile
        internal var hosts: Map<String, String>? = null // 域名地址（内部使用，外部通过getCurrentHost获取最优域名）
        /**
         * Set true by a passing probe just before setCurrentHost, which will not switch hosts
         * while it is false; fallbackToNextHost clears it when every candidate has been tried.
         */
        @Volatile
        var isVerify = false // 域名验证状态,true 为验证成功
            internal set
        @Volatile
        internal var verifyStartMs: Long = 0L // 校验起始绝对时间，用于计算校验耗时
        /**
         * Smallest elapsed time recorded so far, in milliseconds; null lets the next recorded time
         * win whatever its value.
         */
        @Volatile
        internal var currentWaitTime: Long? = null // 当前请求时间（用于判断最快域名）

        @Volatile
        internal var hostChangeListener: ((String, String) -> Unit)? = null // 域名变更监听器 (oldHost, newHost)

        // 在类加载时初始化
        internal val instance = HostURLManager()

        // ========== 失败域集合 ==========
        private const val TERMINAL_GATE_WINDOW_MS = 60_000L
        /**
         * Records hosts that fallbackToNextHost has handed out or left; only resetTriedHosts,
         * seedForTest and resetForTest empty it, so once every candidate is in it, fallback keeps
         * returning null.
         */
        private val triedHosts: LinkedHashSet<String> = LinkedHashSet()
        /**
         * Time of the last terminal report let through; null opens the gate for the next call.
         */
        @Volatile private var terminalReportedAtMs: Long? = null
        /**
         * Sanitized strings from recordFailedHost; the set drops duplicates and keeps first-seen
         * order for the summary.
         */
        private val verifyFailedHosts: LinkedHashSet<String> = LinkedHashSet()

        /** 校验失败域个数 + key 列表（null=未记录任何校验失败） */
        fun verifyFailedSummary(): String? = synchronized(HostURLManager::class.java) {
            // Returning null instead of a zero count lets reportTerminalFailure omit the key; two
            // entries a and b give failed=2[a,b].
            if (verifyFailedHosts.isEmpty()) null
            else "failed=${verifyFailedHosts.size}[${verifyFailedHosts.joinToString(",")}]"
        }

        /** 已尝试域个数 + key 列表（脱敏） */
        fun triedHostsSummary(): String = synchronized(HostURLManager::class.java) {
            "tried=${triedHosts.size}[${triedHosts.joinToString(",") { SentryUtils.sanitizeUrl(it) }}]"
        }

        /** 失败上下文摘要 */
        fun failureContextSummary(): String = synchronized(HostURLManager::class.java) {
            // Calls the other two summaries while already holding the class monitor; JVM monitors
            // are reentrant, so this nests without blocking. A possible result is tried=1[x] |
            // failed=2[a,b], or only the tried part when nothing failed verification.
            arrayListOf(triedHostsSummary()).apply {
                verifyFailedSummary()?.let { add(it) }
            }.joinToString(" | ")
        }

        /** 记录校验失败域，脱敏后入集 */
        fun recordFailedHost(sanitizedHost: String) {
            // An empty argument is dropped, so a sanitizer that returns an empty string adds
            // nothing to the set.
            if (sanitizedHost.isEmpty()) return
            synchronized(HostURLManager::class.java) { verifyFailedHosts.add(sanitizedHost) }
        }

        /** 终态上报门闸：60s 窗口内只放行一次 */
        fun markTerminalFailureReported(nowMs: Long = System.currentTimeMillis()): Boolean {
            return synchronized(HostURLManager::class.java) {
                val last = terminalReportedAtMs
                // With the 60 000 ms window: a first call at t=0 passes and stores 0, a call at 30
                // 000 is refused, and one at 60 000 passes because the test is >=. A refused call
                // leaves the stored time as it was, so the window is not extended.
                if (last == null || nowMs - last >= TERMINAL_GATE_WINDOW_MS) {
                    terminalReportedAtMs = nowMs
                    true
                } else false
            }
        }

        /**
         * 同域名判断（host-only 比较）。null 安全；坏 URL 返回 false。
         */
        fun isSameHost(a: String?, b: String?): Boolean {
            if (a == null || b == null) return false
            val da = domainOf(a) ?: return false
            val db = domainOf(b) ?: return false
            return da == db
        }

        /**
         * 有效域名候选校验（init + parseAndTrimHosts 统一）。
         * 防止坏域污染 reload。
         */
        internal fun isValidHostCandidate(fullUrl: String): Boolean {
            val host = try { URL(ensureHttpsUrl(fullUrl.trim())).host?.lowercase() } catch (_: Exception) { null }
            return !host.isNullOrEmpty() && '.' in host
        }

        /** 上报终态失败：60s 门闸 + 注入 tried/failed */
        fun reportTerminalFailure(stage: String, message: String, extras: Map<String, String>? = null) {
            // Inside the window the failure is kept only as a WARNING breadcrumb carrying the
            // tried/failed context, so repeated terminal failures do not raise repeated ERROR
            // events.
            if (markTerminalFailureReported()) {
                val ex = buildMap<String, String> {
                    put("tried_hosts", triedHostsSummary())
                    verifyFailedSummary()?.let { put("verify_failed_hosts", it) }
                    extras?.let { putAll(it) }
                }
                SentryUtils.reportDomainStage(stage, message, level = SentryLevel.ERROR, extras = ex)
            } else {
                SentryUtils.addDomainBreadcrumb(
                    stage,
                    "$message (终态失败已上报，仅留痕) | ${failureContextSummary()}",
                    SentryLevel.WARNING
                )
            }
        }

        /** 校验成功留痕
         *  source: webUrl / oss
         */
        internal fun reportVerifySuccess(source: String) {
            // verifyStartMs is set in init and again in initFullScan, so this is time since the last of them began.
            val elapsed = System.currentTimeMillis() - verifyStartMs
            SentryUtils.addDomainBreadcrumb(
                "verify_success",
                "域名校验成功 source=$source winner=${SentryUtils.sanitizeUrl(currentHost)} 耗时=${elapsed}ms"
            )
        }

        /** 测试专用（internal 不外泄）：注入 hosts/ossHosts/currentHost/isVerify（绕过真实网络校验）*/
        internal fun seedForTest(
            seedHosts: Map<String, String>?,
            seedOssHosts: Map<String, String>?,
            seedCurrentHost: String?,
            isPass: Boolean
        ) {
            // All fields change under the class monitor that the summary, fallback and
            // setCurrentHost paths also take, so code holding that monitor sees the old or the new
            // state as a whole.
            synchronized(HostURLManager::class.java) {
                hosts = seedHosts
                ossHosts = seedOssHosts
                currentHost = seedCurrentHost
                isVerify = isPass
                triedHosts.clear()
                terminalReportedAtMs = null
                verifyFailedHosts.clear()
            }
        }

        /** 测试专用（internal 不外泄）：重置集合状态到初始 */
        internal fun resetForTest() {
            synchronized(HostURLManager::class.java) {
                hosts = null
                ossHosts = null
                currentHost = null
                // Unlike seedForTest, this also clears currentWaitTime, so the next setCurrentHost
                // call records its time whatever it is.
                currentWaitTime = null
                isVerify = false
                triedHosts.clear()
                terminalReportedAtMs = null
                verifyFailedHosts.clear()
            }
        }

        /** 清空已尝试域、失败域与终态门闸 */
        fun resetTriedHosts() {
            // Also reopens the terminal-report gate, so the next reportTerminalFailure after a
            // reset raises an ERROR event even inside the 60 s window.
            synchronized(HostURLManager::class.java) {
                triedHosts.clear()
                terminalReportedAtMs = null
                verifyFailedHosts.clear()
            }
        }

        /**
         * 获取私钥
         */
        private fun getPrivateKey(): String = SecureKeyManager.getObfuscatedPrivateKey()

        /**
         * 获取公钥
         */
        private fun getPublicKey(): String = SecureKeyManager.getObfuscatedPublicKey()

        /**
         * 二次完整性校验
         * 在使用密钥前，验证密钥格式是否正确
         */
        private fun validateKeyIntegrity(publicKeyBase64: String): Boolean {
            return SecureKeyManager.validateKeyIntegrity(publicKeyBase64)
        }

        /**
         * 使用私钥解密，失败时返回空串
         */
        private fun decryptOrEmpty(privateKeyBase64: String, enc: String): String = try {
            // Every exception becomes an empty string, so callers cannot tell a failed decryption
            // from plaintext that is itself empty; both are treated as failure.
            RSAUtils.decrypt(privateKeyBase64, enc)
        } catch (e: Exception) {
            ""
        }

        /**
         * 自动判断是否需要 Base64 解码
         * 如果 url 已经是 http 开头，则直接返回原值
         * 否则尝试 Base64 解码
         */
        internal fun decodeUrlIfNeeded(url: String): String {
            // The check is only the four-letter prefix, so http and https URLs pass through, while
            // a scheme-less list such as a.com,b.com goes to the Base64 path and comes back
            // unchanged only if decoding throws.
            if (url.startsWith("http")) {
                // 原始 URL，不需要解码
                return url
            }
            // 尝试 Base64 解码
            return try {
                val decoded = Base64.decode(url, Base64.DEFAULT)
                String(decoded, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                SentryUtils.reportDomainStage("decode_url", "URL Base64 解码失败", e, SentryLevel.WARNING)
                url // 如果解码失败，返回原值
            }
        }

        /**
         * 检查API返回结果（code == 10000 表示接口请求成功）
         */
        fun checkServiceResult(response: String): Boolean {
            // resultCode starts at 1, so an unparseable body means false; optInt gives 0 for a
            // missing code, also false. Only 10000 passes, and org.json's optInt accepts it as the
            // number 10000 or the string "10000".
            var resultCode = 1
            try {
                val jsonObject = JSONObject(response)
                resultCode = jsonObject.optInt("code")
            } catch (e: Exception) { }
            return resultCode == 10000
        }

        /**
         * 获取真实域名url地址
         */
        private suspend fun getOssUrl(): String {
            // The ossUrl resource is RSA ciphertext decrypted with the private key into a fetch
            // address; the fetched body is itself ciphertext decrypted the same way, and a body
            // that decrypts is cached raw under AWS_DATE_URL. When the fetch or decryption fails,
            // the cached ciphertext is decrypted instead. The result is an empty string whenever
            // no step yields text, and among exceptions only cancellation is rethrown.
            try {
                val ctx = instance.getContext()
                if (ctx == null) {
                    LogUtils.w("HostURLManager", "Context为空，无法获取OSS URL")
                    return ""
                }

                val remoteUrlEnc = ctx.getString(R.string.ossUrl).trim()
                if (remoteUrlEnc.isEmpty()) {
                    LogUtils.w("HostURLManager", "OSS URL配置为空")
                    return ""
                }

                val privateKeyBase64 = getPrivateKey()

                // 二次完整性校验：验证私钥完整性
                if (!validateKeyIntegrity(privateKeyBase64)) {
                    LogUtils.w("HostURLManager", "私钥验证失败")
                    return ""
                }

                // Unlike the later decryptions this call is not wrapped in decryptOrEmpty, so a
                // throw here lands in the outer catch and is reported as a high-frequency
                // oss_fetch stage.
                val appUrl = RSAUtils.decrypt(privateKeyBase64, remoteUrlEnc)
                if (appUrl.isEmpty()) {
                    LogUtils.w("HostURLManager", "解密失败")
                    SentryUtils.reportDomainStage("oss_fetch", "OSS 内置密文解密为空，无可用地址", level = SentryLevel.WARNING)
                    return ""
                }
                LogUtils.d("HostURLManager", "解密后的OSS URL: $appUrl")

                var remoteRaw = ""
                try {
                    // Uses a 5 s timeout; a non-2xx response or an exception leaves remoteRaw
                    // empty, which sends control to the cached-ciphertext fallback.
                    val response = HttpRequestUtils.get(ctx, appUrl, null, 5000L)
                    if (response != null && response.isSuccessful) {
                        remoteRaw = response.body.trim()
                        if (remoteRaw.isEmpty()) {
                            LogUtils.w("HostURLManager", "OSS 响应 2xx 但 body 为空，尝试旧缓存")
                            SentryUtils.reportDomainStage("oss_fetch", "OSS 响应 2xx 但 body 为空", level = SentryLevel.WARNING, sampleClass = SentryReportPolicy.SAMPLE_HIGH_FREQ)
                        }
                    } else {
                        LogUtils.w("HostURLManager", "OSS URL请求失败，状态码: ${response?.code ?: -1}")
                    }
                } catch (e: Exception) {
                    // kotlinx.coroutines.CancellationException is an alias of this
                    // java.util.concurrent class, so this rethrow lets coroutine cancellation
                    // propagate instead of turning it into a fallback; the same check recurs in
                    // each catch below.
                    if (e is CancellationException) throw e
                    LogUtils.w("HostURLManager", "OSS URL请求失败: ${e.message}")
                }

                if (remoteRaw.isNotEmpty()) {
                    val decoded = decryptOrEmpty(privateKeyBase64, remoteRaw)
                    if (decoded.isNotEmpty()) {
                        // Only a body that decrypts is cached, and it is stored as ciphertext, so
                        // a response that fails to decrypt never replaces the cached value.
                        MMKVUtils.putString(MMKVUtils.AWS_DATE_URL, remoteRaw)
                        LogUtils.d("HostURLManager", "OSS URL请求成功，内容长度: ${remoteRaw.length}")
                        return decoded
                    }
                    // decoded 空：区分"密文解密失败"与"非密文内容"
                    if (remoteRaw.looksLikeCiphertext()) {
                        LogUtils.w("HostURLManager", "OSS 响应解密失败(形似密文)，尝试旧缓存")
                        SentryUtils.reportDomainStage("oss_decrypt_fail", "OSS 响应解密失败(疑似密钥不符/响应被篡改)")
                    } else {
                        LogUtils.w("HostURLManager", "OSS 响应非密文(疑似拦截页)，尝试旧缓存")
                        SentryUtils.addBreadcrumb("domain.oss_decrypt_fail", "OSS 响应非密文(疑似拦截页/代理插页)", SentryLevel.WARNING)
                    }
                }

                // 失败降级：用缓存的旧密文解密（无缓存时返回空串）
                val last = MMKVUtils.getString(MMKVUtils.AWS_DATE_URL, "")
                // The cache may hold a body from an earlier run; if it is missing or no longer
                // decrypts, the method returns an empty string and the caller skips the OSS round.
                if (last.isNotEmpty()) {
                    val decodedOld = decryptOrEmpty(privateKeyBase64, last)
                    if (decodedOld.isNotEmpty()) {
                        LogUtils.d("HostURLManager", "OSS 拉取失败，使用旧缓存")
                        return decodedOld
                    }
                }
                return ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LogUtils.e("HostURLManager", "获取OSS URL失败", e)
                SentryUtils.reportHighFreqStage("oss_fetch", "获取OSS URL失败", e)
                return ""
            }
        }

        /**
         * 密文形（标准 Base64 字母表 + 可选 1~2 位 `=` padding）。
         * 仅用于上报时区分"密钥不符（密文但解密败）"与"非密文（疑似拦截页）"。
         */
        private fun String.looksLikeCiphertext(): Boolean {
            // The whole string must match, so "QUJD" and "QUI=" pass while an HTML page fails;
            // remoteRaw is trimmed only at its ends, so ciphertext with inner line breaks also
            // fails.
            return this.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))
        }

        /**
         * 从完整URL中提取域名
         */
        internal fun domainOf(url: String): String? = try {
            // java.net.URL needs a known scheme, so a bare a.com throws and gives null.
            URL(url).host?.lowercase()
        } catch (e: Exception) {
            null
        }

        /**
         * 在hosts和ossHosts中查找包含指定字符串的完整URL
         */
        private fun findFullUrl(domain: String): String? {
            // 完全相同的键优先，避免命中以其为前缀的其他域名
            if (hosts.orEmpty().containsKey(domain) || ossHosts.orEmpty().containsKey(domain)) return domain
            hosts?.forEach { (fullUrl, _) ->
                if (fullUrl.contains(domain)) return fullUrl
            }
            ossHosts?.forEach { (fullUrl, _) ->
                if (fullUrl.contains(domain)) return fullUrl
            }
            return null
        }

        /**
         * 规范化 URL 协议为 https（通用：用于域名 & 接口 URL）
         */
        internal fun ensureHttpsUrl(url: String): String {
            return when {
                url.startsWith("https://") -> url
                url.startsWith("http://") -> url.replace("http://", "https://")
                else -> "https://$url"
            }
        }

        /**
         * 解析并清理字符串中的域名
         * - 解析逗号分隔的域名列表
         * - 去除每个域名两边的空格，过滤畸形候选
         * - 使用 URL 类解析域名
         *
         * @param cleanString 待解析的字符串
         * @return 域名映射表（域名 -> 协议+域名）
         */
        internal fun parseAndTrimHosts(cleanString: String): Map<String, String> {
            // Splits on commas, drops trailing empty pieces, skips empty ones and filters invalid
            // candidates with a breadcrumb. Keys keep insertion order because mutableMapOf is a
            // LinkedHashMap, and a repeated entry keeps its first position.
            val map = mutableMapOf<String, String>()
            val stringArray = cleanString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (element in stringArray) {
                if (element.isNotEmpty()) {
                    // 去除每个域名的空格
                    val trimmedHost = element.trim()
                    // A whitespace-only piece trims to an empty string and is dropped here as an
                    // invalid candidate.
                    if (!isValidHostCandidate(trimmedHost)) {
                        SentryUtils.addDomainBreadcrumb(
                            "host_filtered",
                            "过滤畸形候选: ${SentryUtils.sanitizeUrl(trimmedHost)}",
                            SentryLevel.WARNING
                        )
                        continue
                    }
                    val url = try {
                        val urlLink = URL(trimmedHost)
                        urlLink.protocol + "://" + urlLink.host
                    } catch (e: Exception) {
                        "https://" + ensureHttpsUrl(trimmedHost).substringAfter("://").substringBefore("/")
                    }
                    map[trimmedHost] = url
                }
            }
            return map
        }

        /**
         * 校验成功，本次当选的域名为第一优先，其余候选尾接。
         * 仅写 MMKVUtils，不 reload。
         */
        private fun persistHostOrderWithWinner(winner: String) {
            // With winner b, hosts keys a,b and ossHosts key c, the stored order is b,a,c. The
            // reparsed hosts then holds the ossHosts keys too, and CURRENT_URL is the cache that
            // initFullScan and preHost read.
            val all = LinkedHashSet<String>().apply {
                add(winner)           // 优先：本次当选赢家
                hosts?.keys?.forEach { add(it) }    // 已包含的 winner 会去重
                ossHosts?.keys?.forEach { add(it) } // 各自保序链尾接
            }
            val hostOrder = all.joinToString(",")
            MMKVUtils.putString(MMKVUtils.CURRENT_URL, hostOrder, null)
            // 同步内存态，防后续解析得到的仍是旧顺序
            hosts = parseAndTrimHosts(hostOrder)
        }

        /**
         * 获取当前域名
         * 核心逻辑: 如果当前域名为空,则尝试从预获取的域名中获取
         *
         * @param context 应用上下文
         * @return 返回当前域名,如果获取失败则返回null
         */
        fun getCurrentHost(context: Context): String? {
            // 如果当前域名已设置,直接返回
            var host = currentHost
            // Read without the lock; while it is null, preHost picks a host under the lock and
            // stores it in currentHost.
            if (host == null) {
                // 尝试从预获取的域名中获取
                host = instance.preHost(context)
            }

            LogUtils.d("HostURLManager", "获取链接: $host")
            return host
        }

        /**
         * 记录验证成功的域名，耗时更短时替换为当前域名
         */
        fun setCurrentHost(elapsedMs: Long, host: String) {
            synchronized(HostURLManager::class.java) {
                // Only a strictly shorter elapsed time replaces the winner. With 800 ms recorded,
                // 1200 ms and 800 ms are ignored and 500 ms wins. currentWaitTime is stored even
                // when the early return below follows; init (HostURLManagerInit) and resetForTest clear it.
                if (currentWaitTime != null && elapsedMs >= currentWaitTime!!) {
                    return
                }

                currentWaitTime = elapsedMs
                // An elapsed time of exactly 1 ms, or a false isVerify, leaves currentHost and the
                // cache unchanged; performHostCheck and verifySingleHost set isVerify before
                // calling, so their results pass this test.
                if (elapsedMs == 1L || !isVerify) {
                    return
                }

                // 在hosts和ossHosts中找到对应的完整URL
                val matchedFullUrl = findFullUrl(host) ?: host

                // When no key contains host, the argument itself becomes currentHost and the first
                // entry of the persisted order.
                currentHost = matchedFullUrl
                persistHostOrderWithWinner(matchedFullUrl) // 本次当选优先 + 其余候选尾接；含同步 hosts 内存态
                LogUtils.d("HostURLManager", "验证最快域名: $matchedFullUrl, ${elapsedMs}ms（仅写缓存，不reload）")
            }
        }

        // 域名变更监听器
        fun setHostChangeListener(listener: ((String, String) -> Unit)?) {
            hostChangeListener = listener
        }

        /**
         * 域名管理器全量校验（缓存 + 内置域名）；启动入口是 HostURLManagerInit 的 init，缓存首项不健康时走到这里
         * @param context 应用上下文
         */
        suspend fun initFullScan(context: Context) {
            // Only a MainActivity gets the status text; any other Context goes straight to the
            // network check.
            if (context is MainActivity) {
                context.setCheckState("check url")
            }
            // With no network the call returns without touching any state, so currentHost keeps
            // whatever preHost or an earlier scan set.
            if (NetworkUtils.isConnected()) {
                withContext(Dispatchers.IO) {
                    // Probes in this class read this WeakReference, so it is set before
                    // verification starts; if the Context is collected mid-scan, they return
                    // false.
                    instance.contextRef = WeakReference(context)
                    verifyStartMs = System.currentTimeMillis()
                    // The built-in list may be Base64; decodeUrlIfNeeded passes it through when it
                    // starts with http.
                    val strRequestUrl = decodeUrlIfNeeded(context.getString(R.string.webUrl))
                    val allHostList: MutableList<String> = ArrayList()

                    // 第一步：只取缓存的域名（如果缓存为空，则使用内置配置）
                    var cacheHost = MMKVUtils.getString(MMKVUtils.CURRENT_URL)
                    // Cached entries are trimmed and validity-checked one by one; built-in entries
                    // below are only trimmed, and parseAndTrimHosts filters them later.
                    if (cacheHost.isNotEmpty()) {
                        // 缓存非空，使用缓存域名
                        val cachedHosts = cacheHost.split(",").map { it.trim() }.filter { it.isNotEmpty() && isValidHostCandidate(it) }
                        if (cachedHosts.isEmpty()) {
                            // 全部是畸形缓存（污染态）→ 回退内置域名，防全站不可用
                            SentryUtils.reportDomainStage(
                                "host_filtered", "缓存域名全部畸形，回退内置域名", level = SentryLevel.WARNING,
                                sampleClass = SentryReportPolicy.SAMPLE_HIGH_FREQ
                            )
                            cacheHost = strRequestUrl
                                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
                                .joinToString(",")
                        } else {
                            // 过滤畸形候选后再使用：防坏域进入当选域
                            cacheHost = cachedHosts.joinToString(",")
                        }
                    } else {
                        // 缓存为空，直接使用内置配置作为当前域名
                        cacheHost = strRequestUrl
                            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
                            .joinToString(",")
                    }

                    // 第二步：构建完整的域名列表（用于后续验证）
                    // 先添加cache中的域名（优先验证），再添加内置配置中的域名
                    val cacheHostList = cacheHost.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    allHostList.addAll(cacheHostList)

                    // 再添加内置配置中的域名（去重）
                    val configHostList = strRequestUrl.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    for (host in configHostList) {
                        if (!allHostList.contains(host)) {
                            allHostList.add(host)
                        }
                    }

                    // 立即使用缓存域名加载WebView，不等待网络检测
                    LogUtils.d("HostURLManager", "HostURLManager第一步：使用缓存域名加载，cacheHost = $cacheHost")
                    // The first cached or built-in entry is usable before any probe finishes;
                    // verification later replaces hosts with the merged list but leaves
                    // currentHost alone until a faster probe wins.
                    hosts = parseAndTrimHosts(cacheHost)
                    currentHost = hosts?.keys?.firstOrNull()
                    LogUtils.d("HostURLManager", "HostURLManager 初始域名(立即使用): $currentHost")

                    // Awaited inside withContext, so initFullScan returns only after every round,
                    // including the fallback listener, has finished.
                    performOriginalVerificationAsync(allHostList.joinToString(","), context)
                }
            }
        }

        /**
         * 执行原始的域名验证逻辑：内置域名 → OSS 远程配置 → 劫持验证兜底
         *
         * @param strRequestUrl 待验证的域名列表（逗号分隔，可为 Base64）
         * @param context 应用上下文
         */
        private suspend fun performOriginalVerificationAsync(strRequestUrl: String, context: Context) {
            // 如果已经验证通过，直接返回
            if (isVerify) {
                // init (HostURLManagerInit) clears isVerify first, so this only skips a scan that
                // another caller already won.
                return
            }
            try {
                // The merged list replaces hosts, so fallbackToNextHost and the winner ordering
                // see every candidate; the joined string is returned unchanged by
                // decodeUrlIfNeeded when it starts with http.
                hosts = parseAndTrimHosts(decodeUrlIfNeeded(strRequestUrl))
                LogUtils.d("HostURLManager", "解析到${hosts?.size ?: 0}个主机")
                val hostMap = hosts
                // A true result ends the chain; false moves on to the OSS round.
                if (hostMap != null && verifyHostMap(hostMap)) {
                    reportVerifySuccess("webUrl")
                    return
                }

                val ossUrl = getOssUrl()
                LogUtils.d("HostURLManager", "解析到的远程配置$ossUrl")
                // isVerify is shared and set by any passing probe, so it is read again here rather
                // than relying only on the map check's result.
                if (!isVerify && ossUrl.isNotEmpty()) {
                    ossHosts = parseAndTrimHosts(decodeUrlIfNeeded(ossUrl))
                    val ossHostMap = ossHosts
                    if (ossHostMap != null && verifyHostMap(ossHostMap)) {
                        reportVerifySuccess("oss")
                        return
                    }
                }

                LogUtils.d("HostURLManager", "准备进行劫持验证")
                if (isVerify) {
                    return
                }
                // Read once into a local so a listener swapped or cleared meanwhile does not
                // change which one this run calls.
                val listener = fallbackListener
                if (listener == null) {
                    LogUtils.w("HostURLManager", "未注册 VerificationFallbackListener，兜底链路跳过")
                    return
                }
                val updateUrl = context.getString(R.string.updateUrl)
                if (StringUtils.isEmpty(updateUrl)) {
                    LogUtils.d("HostURLManager", "updateUrl未配置，走兜底逻辑")
                    listener.onAllHostsUnreachable()
                    return
                }
                val updateUrls = updateUrl.split(",")
                LogUtils.d("HostURLManager", "进行劫持验证")
                // Each failing URL the detector reports is sanitized into verifyFailedHosts, so a
                // later reportTerminalFailure includes it in its extras.
                val verifyResult = DnsHijackDetector.detectDnsHijack(context, updateUrls) { failed ->
                    recordFailedHost(SentryUtils.sanitizeUrl(failed))
                }
                LogUtils.d("HostURLManager", "劫持验证结果$verifyResult")
                if (verifyResult.isNullOrEmpty()) {
                    listener.onAllHostsUnreachable()
                } else {
                    val normalized = if (verifyResult.endsWith("/")) verifyResult else verifyResult + "/"
                    listener.onUpdateUrlVerified(normalized)
                }
            } catch (e: Exception) {
                // Other exceptions are reported and end the chain with no listener call, leaving
                // the host chosen before verification in place.
                if (e is CancellationException) throw e
                LogUtils.e("HostURLManager", "域名验证过程异常", e)
                SentryUtils.reportDomainStage("verify_flow", "域名验证过程异常", e)
            }
        }

        /**
         * 并发验证域名映射表中的所有域名，任一成功即返回 true
         */
        private suspend fun verifyHostMapShared(hostMap: Map<String, String>): Boolean = coroutineScope {
            // One token and one start time are shared by every probe, so elapsed times are
            // comparable. coroutineScope waits for all probes even after one passes, and
            // runVerificationRequest turns non-cancellation errors into false, so one failing
            // probe does not cancel the others.
            val dataLocal = instance.generateUploadData()
            val startTime = System.currentTimeMillis()
            hostMap.keys.map { host ->
                async { instance.runVerificationRequest(host, dataLocal, startTime) }
            }.awaitAll().any { it }
        }

        /**
         * 并发验证一组完整URL（已拼接API路径）
         */
        private suspend fun verifySingleHostAsync(urls: List<String>): List<Pair<String, Boolean>> =
            withContext(Dispatchers.IO) {
                // Each request in verifySingleHost has a 30 s timeout, and awaitAll returns the
                // (url, passed) pairs in input order.
                urls.map { url -> async { instance.verifySingleHost(url) } }.awaitAll()
            }

        /**
         * 兜底回调监听器
         */
        @Volatile
        private var fallbackListener: VerificationFallbackListener? = null

        /**
         * 设置兜底回调监听器
         */
        fun setVerificationFallbackListener(listener: VerificationFallbackListener?) {
            fallbackListener = listener
        }

        /**
         * 当前域名加载失败时，切换到下一个未尝试的候选域名
         */
        fun fallbackToNextHost(): String? {
            // With candidates a,b,c and currentHost a: a is marked tried and b returned; the next
            // call returns c; the one after finds nothing untried, clears isVerify and returns
            // null while currentHost stays c.
            synchronized(HostURLManager::class.java) {
                // Candidates are hosts keys then ossHosts keys, duplicates dropped.
                val cand = LinkedHashSet<String>().apply {
                    hosts?.keys?.forEach { add(it) }
                    ossHosts?.keys?.forEach { add(it) }
                }.toList()
                if (cand.isEmpty()) return null

                // 记录当前域名为已试
                currentHost?.let { triedHosts.add(it) }

                // 找下一个未试过的候选
                val next = cand.firstOrNull { it !in triedHosts }
                if (next == null) {
                    // 已穷尽 → 重置验证状态，交由错误页兜底
                    isVerify = false
                    safeLogW("HostURLManager", "所有候选域名已穷尽，错误页兜底")
                    SentryUtils.addDomainBreadcrumb(
                        "fallback_exhausted",
                        "所有候选域名已穷尽，错误页兜底 (已试 ${triedHosts.size} 个 / 候选 ${cand.size} 个)",
                        SentryLevel.WARNING
                    )
                    return null
                }

                currentHost = next
                triedHosts.add(next)

                safeLogD("HostURLManager", "WebView 失败，切换到下一条: $next (已尝试 ${triedHosts.size}/${cand.size})")
                return next
            }
        }

        /**
         * 返回当前域名（可能为 null）
         */
        fun currentHostOrNull(): String? = currentHost

        // 日志调用出现 LinkageError 时忽略
        private fun safeLogD(tag: String, msg: String) {
            // NoClassDefFoundError is one such LinkageError; the fallback path under the lock
            // keeps running without its log line.
            try { LogUtils.d(tag, msg) } catch (_: LinkageError) {}
        }
        private fun safeLogW(tag: String, msg: String) {
            try { LogUtils.w(tag, msg) } catch (_: LinkageError) {}
        }
    }

    /**
     * onAllHostsUnreachable runs when updateUrl is empty or hijack detection returns nothing;
     * onUpdateUrlVerified gets the detected URL with a trailing slash and is awaited within the
     * verification chain.
     */
    interface VerificationFallbackListener {
        fun onAllHostsUnreachable()
        suspend fun onUpdateUrlVerified(verifiedUpdateUrl: String)
    }

    // 用户界面的上下文（使用弱引用避免内存泄漏）
    internal var contextRef: WeakReference<Context>? = null

    /**
     * 获取 Context（来自 contextRef）
     */
    internal fun getContext(): Context? {
        // Null before initFullScan has set contextRef or once the Context has been collected, and
        // the probes then give up.
        return contextRef?.get()
    }

    /**
     * 生成随机UUID并进行RSA加密
     */
    internal fun generateUploadData(): String {
        // Each call makes a new UUID and encrypts it with the public key; if the key check fails
        // the plain UUID goes out, and if encryption throws, a second, unrelated UUID is returned
        // in plain form.
        try {
            val uuidString = UUID.randomUUID().toString()
            val publicKeyBase64 = getPublicKey()

            // 二次完整性校验：验证公钥完整性
            if (!validateKeyIntegrity(publicKeyBase64)) {
                LogUtils.w("HostURLManager", "公钥验证失败，使用原始UUID")
                return uuidString
            }

            return RSAUtils.encrypt(publicKeyBase64, uuidString)
        } catch (e: Exception) {
            LogUtils.e("HostURLManager", "RSA加密失败，使用原始UUID", e)
        }
        return UUID.randomUUID().toString()
    }

    /**
     * 预获取域名：优先已解析的 hosts，其次缓存，最后内置配置
     */
    fun preHost(context: Context): String? {
        // Runs under the lock so concurrent callers settle on one host: an existing currentHost
        // wins, then the first hosts key, then the cache, then the built-in list in shuffled
        // order, which makes the first pick random among valid built-ins.
        synchronized(HostURLManager::class.java) {
            if (currentHost != null) {
                return currentHost
            }
            val parsedHosts = hosts
            if (parsedHosts != null && parsedHosts.isNotEmpty()) {
                currentHost = parsedHosts.keys.first()
                return currentHost
            }
            // The cached order is used as stored, while the built-in list is Base64-decoded when
            // needed; parseAndTrimHosts filters both.
            var cacheHost = MMKVUtils.getString(MMKVUtils.CURRENT_URL)
            if (cacheHost.isEmpty()) {
                // 缓存为空：取内置配置，打乱顺序
                cacheHost = decodeUrlIfNeeded(context.getString(R.string.webUrl))
                    .split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    .shuffled()
                    .joinToString(",")
            }
            hosts = parseAndTrimHosts(cacheHost)
            currentHost = hosts?.keys?.firstOrNull()
            LogUtils.d("HostURLManager", "初始域名(立即使用): $currentHost")
            return currentHost
        }
    }

    /**
     * 根据 App.fromK 选择 API，并在 10 秒超时内执行验证请求
     */
    internal suspend fun runVerificationRequest(host: String, dataLocal: String, startTime: Long): Boolean =
        withContext(Dispatchers.IO) {
            // App.fromK is read on every call, so a change between probes switches the endpoint
            // for later ones.
            val isFromK = App.fromK
            val selectedApi = if (isFromK) API_VERIFY_KC else API_VERIFY_IC
            val apiName = if (isFromK) "KC" else "IC"
            LogUtils.d("HostURLManager", "根据App.fromK($isFromK)选择API: $apiName")
            try {
                LogUtils.d("HostURLManager", "开始执行$apiName API请求（10秒超时）")
                // A timeout gives null, which ends up as false here. Each HTTP call inside has its
                // own 5 s limit.
                val result = withTimeoutOrNull(10000L) {
                    runVerificationAttempt(host, selectedApi, dataLocal, startTime)
                } ?: false
                LogUtils.d("HostURLManager", "$apiName API请求完成，结果: $result")
                result
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LogUtils.e("HostURLManager", "$apiName API请求执行失败", e)
                false
            }
        }

    /**
     * 执行主机验证请求
     */
    private suspend fun performHostCheck(host: String, api: String, dataLocal: String, startTime: Long): Boolean {
        return try {
            val ctx = getContext()
            // A null Context stops the check only when host is non-empty; with an empty host the
            // request goes ahead with a null Context.
            if (ctx == null && !StringUtils.isEmpty(host)) {
                LogUtils.w("HostURLManager", "Context为空，无法进行请求")
                return false
            }

            val urlCheck = "$host$api?data=$dataLocal"
            LogUtils.d("HostURLManager", "访问中：$urlCheck")

            val response = HttpRequestUtils.get(ctx, urlCheck, null, 5000L, false)
            // 检验服务是否可用
            val result = response?.body ?: ""
            if (checkServiceResult(result)) {
                // isVerify must be true before setCurrentHost or it records the time without
                // switching; elapsed time runs from the batch's shared startTime, not from this
                // request.
                isVerify = true
                val winnerKey = findFullUrl(host) ?: host
                setCurrentHost(System.currentTimeMillis() - startTime, winnerKey)
                LogUtils.d("HostURLManager", "HTTP 请求成功：$urlCheck, result=true")
                true
            } else {
                LogUtils.d("HostURLManager", "HTTP 请求返回失败：$urlCheck, result=false")
                false
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            LogUtils.d("HostURLManager", "HTTP 请求异常：$host$api, ${e.message}")
            false
        }
    }

    /**
     * 执行单个URL的验证请求
     * @param url 完整的URL（已拼接API路径）
     * @return Pair<URL, 是否成功>
     */
    private suspend fun verifySingleHost(url: String): Pair<String, Boolean> {
        LogUtils.d("HostURLManager", "开始并发验证URL: $url")
        return try {
            val ctx = getContext()
            if (ctx == null) {
                LogUtils.w("HostURLManager", "Context为空，无法进行并发验证")
                return url to false
            }

            // Elapsed time below is measured from verifyStartMs, the scan start, so it includes
            // time spent before this request began.
            val response = HttpRequestUtils.get(ctx, url, null, 30000L, false)
            val resultStr = response?.body ?: ""
            val isSuccess = checkServiceResult(resultStr)
            if (isSuccess) {
                LogUtils.d("HostURLManager", "并发验证成功: $url")
                isVerify = true
                // 记录完整URL和自校验开始起的耗时
                val newTime = System.currentTimeMillis() - verifyStartMs
                setCurrentHost(newTime, url)
            } else {
                LogUtils.d("HostURLManager", "并发验证失败: $url")
            }
            url to isSuccess
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            LogUtils.d("HostURLManager", "并发验证异常: $url, ${e.message}")
            url to false
        }
    }

    /**
     * 尝试单个API端点验证（KC和IC共用）
     * @param dataLocal 数据参数
     * @param api API路径
     * @return 验证结果，true表示成功，false表示失败，null表示异常需要降级
     */
    private suspend fun tryApiEndpoint(dataLocal: String, api: String, launchTime: Long, host: String): Boolean? {
        // Runs on the IO dispatcher and maps a non-cancellation exception to null, which differs
        // from false, a completed check that did not pass.
        return withContext(Dispatchers.IO) {
            try {
                performHostCheck(host, api, dataLocal, launchTime)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                LogUtils.d("HostURLManager", "验证异常，降级到hosts验证: ${e.message}")
                null // 返回null表示需要降级到hosts验证
            }
        }
    }

}
