/*
 * Detects whether the app is running in an Android emulator by turning device evidence into Signal
 * values and weighing them. Both public entry points go through collect, which reads build fields,
 * reflected system properties, file paths, /proc/cpuinfo, the telephony operator name and the ABI
 * list once per process and caches the combined list. judge then reduces that list to a verdict.
 * Because judge and matchBuildSignals only take plain values, they can be exercised with
 * hand-built inputs, while all device access stays in the collect helpers.
 */
package com.ic.c8557.com_97a.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.io.File
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 模拟器检测工具。
 *
 * 拆分为两层：
 * - 采集层 [collect]：读取 [Build] 字段 / SystemProperties / 文件系统 / cpuinfo / 电话服务 / ABI，
 *   产出每条命中规则的 [Signal] 列表——每条 Signal 自带强弱权重（[Signal.strong]）。
 * - 判定层 [judge]：按权重做最终判定——有任一强信号即判为模拟器；
 *   否则弱信号来自 ≥2 个不同类别即判为模拟器，单一类别的弱信号不够。
 *
 * [judge] / [matchBuildSignals] 不读取 Android API，[Build] 字段的读取只发生在 [collect] 一处。
 *
 * 说明：每条独立采集都包 [runCatching] 隔离，任何一条抛异常不影响其他条目。
 */
object EmulatorDetector {

    private const val TAG = "EmulatorDetector"

    /**
     * 判定某一强度的检测信号。
     *
     * @property name 该条命中规则的具体标识（日志 / 调试用）。
     * @property strong 是否为强信号——单独一条即足以判为模拟器。
     * @property category 信号的分类标识，默认与 [name] 相同；弱信号按此字段去重计数。
     */
    data class Signal(
        val name: String,
        val strong: Boolean,
        val category: String = name,
    )

    // 信号缓存：首次采集后在同一进程内复用，避免反复遍历 Build 和文件系统。
    @Volatile
    private var cachedSignals: List<Signal>? = null

    // ================================================================
    // 对外 API
    // ================================================================

    /**
     * 详情诊断：与 [isEmulator] 共享 [collect] 缓存，不会重复遍历 Build / 文件系统。
     *
     * @return 形如 `{"isEmulator":Boolean,"strong":[String],"weak":[String]}` 的 JSON 字符串。
     *   strong / weak 为命中规则的 name，未命中则为空数组。生成失败时返回兜底 JSON（不抛异常）。
     */
    fun getDetectionDetailJson(context: Context): String {
        // The verdict and both arrays come from the same signal list. The weak array lists rule
        // names, not categories, so two weak entries can still give false. For example,
        // cpuinfo:intel together with an ARC build.abi entry are both x86_or_virt.
        return try {
            val signals = collect(context)
            JSONObject().apply {
                put("isEmulator", judge(signals))
                put("strong", JSONArray(signals.filter { it.strong }.map { it.name }))
                put("weak", JSONArray(signals.filter { !it.strong }.map { it.name }))
            }.toString()
        } catch (e: Exception) {
            // The fallback JSON reports false with empty arrays, matching how isEmulator degrades
            // on failure.
            Log.e(TAG, "模拟器检测详情生成异常", e)
            "{\"isEmulator\":false,\"strong\":[],\"weak\":[]}"
        }
    }

    /**
     * 判定当前运行环境是否为模拟器。
     *
     * 内部走两层：[collect] 采集命中的信号列表 → [judge] 按权重判定。
     * 任何异常被吞掉，降级返回 false。
     */
    fun isEmulator(context: Context): Boolean {
        return try {
            judge(collect(context))
        } catch (e: Exception) {
            Log.e(TAG, "模拟器检测异常", e)
            false
        }
    }

    // ================================================================
    // 采集层：收集命中的检测信号（读取 Build / 文件系统 / SystemProperties）
    // 每条独立采集都包 runCatching，任何一条抛异常不影响其他条目。
    // ================================================================

    @Suppress("CyclomaticComplexMethod")
    private fun collect(context: Context): List<Signal> {
        // Once the cache is set, later calls return it unchanged and never look at their context
        // argument. An empty list is non-null, so a device with no hits is also cached.
        cachedSignals?.let { return it }

        val signals = mutableListOf<Signal>()

        // Build 字段命中（比对逻辑见 matchBuildSignals）
        runCatching {
            // orEmpty turns null build fields into empty strings, which never satisfy any
            // startsWith or contains check in matchBuildSignals.
            signals += matchBuildSignals(
                fingerprint = Build.FINGERPRINT.orEmpty(),
                model = Build.MODEL.orEmpty(),
                product = Build.PRODUCT.orEmpty(),
                hardware = Build.HARDWARE.orEmpty(),
                manufacturer = Build.MANUFACTURER.orEmpty(),
                brand = Build.BRAND.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                supportedAbis = Build.SUPPORTED_ABIS?.toList().orEmpty(),
            )
        }

        // 模拟器专用 qemu 属性（反射调用 android.os.SystemProperties.get）
        runCatching { signals += collectQemuPropSignals() }

        // 模拟器常见文件/设备节点路径
        runCatching { signals += collectFileSignals() }

        // /proc/cpuinfo 命中可疑关键词
        runCatching { signals += collectCpuSignals() }

        // TelephonyManager.networkOperatorName == "android"
        runCatching { signals += collectTelephonySignals(context) }

        // x86 / x86_64 ABI 检测：默认判强信号；ChromeOS ARC 运行时下降为弱信号，
        // 需与其他类别的弱信号叠加才由 judge 判为模拟器。
        runCatching { signals += collectAbiSignal(context) }

        // The list is cached even when some steps threw and were skipped, so a partial result is
        // kept for the rest of the process.
        cachedSignals = signals
        return signals
    }

    /**
     * x86 / x86_64 ABI 命中：[Build.SUPPORTED_ABIS] 中任一项以 x86 开头即命中。
     *
     * 默认判强信号；若为 ChromeOS ARC 运行时，则降为 `x86_or_virt` 类别的弱信号。
     */
    private fun collectAbiSignal(context: Context): List<Signal> {
        // A null or empty ABI array yields no signal, so isChromeOsArc is not consulted.
        val abis = Build.SUPPORTED_ABIS?.toList() ?: return emptyList()
        if (abis.isEmpty()) return emptyList()
        // Lowercasing first means both "x86" and "x86_64" entries match. The label keeps the whole
        // list, e.g. "build.abi:x86_64,arm64-v8a".
        return if (abis.any { it.lowercase().startsWith("x86") }) {
            val abiLabel = "build.abi:${abis.joinToString(",")}"
            // On ARC this signal shares a category with the cpuinfo signal, so the two together
            // still count as one weak category in judge.
            if (isChromeOsArc(context)) {
                listOf(Signal(abiLabel, strong = false, category = CATEGORY_X86_OR_VIRT))
            } else {
                listOf(Signal(abiLabel, strong = true))
            }
        } else {
            emptyList()
        }
    }

    /**
     * 读取 /proc/cpuinfo 内容，命中 "intel" / "amd" / "virtualbox" / "hypervisor"
     * 任一关键词则判 `x86_or_virt` 类别的弱信号。
     */
    private fun collectCpuSignals(): List<Signal> {
        // The whole file is read into memory. Any read failure simply means no cpuinfo signal.
        val content = runCatching { File("/proc/cpuinfo").readText() }.getOrNull() ?: return emptyList()
        val lower = content.lowercase()
        val cpuSuspiciousKeywords = listOf(
            "intel",
            "amd",
            "virtualbox",
            "hypervisor",
        )
        // Keywords are plain substring checks on the lowercased text, tried in list order, and
        // only the first hit is reported. Text containing both "amd" and "hypervisor" yields
        // "cpuinfo:amd".
        val hit = cpuSuspiciousKeywords.firstOrNull { lower.contains(it) } ?: return emptyList()
        return listOf(Signal("cpuinfo:$hit", strong = false, category = CATEGORY_X86_OR_VIRT))
    }

    /**
     * ChromeOS ARC 运行时检测：声明 `org.chromium.arc` / `org.chromium.arc.device_management`
     * 系统特性、Build.DEVICE 含 "cheets"、Build.BRAND 为 "chromium"，
     * 或已安装 `org.chromium.arc.gms` 包，任一命中即判 true。
     */
    private fun isChromeOsArc(context: Context): Boolean {
        val pm = context.packageManager
        // The checks run in order and the first match returns, so the package lookup happens only
        // when the feature, device and brand checks all fail.
        if (pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management")) {
            return true
        }
        if (Build.DEVICE?.contains("cheets", ignoreCase = true) == true) return true
        // This brand comparison is exact and case-sensitive, unlike the case-insensitive device
        // check above.
        if (Build.BRAND == "chromium") return true
        // getPackageInfo throws when the package is not installed, so isSuccess stands for
        // "installed".
        val hasArcGms = runCatching {
            pm.getPackageInfo("org.chromium.arc.gms", 0)
        }.isSuccess
        return hasArcGms
    }

    /** TelephonyManager.networkOperatorName 为 "android"（忽略大小写）时判 `telephony` 类别的弱信号。 */
    @Suppress("DEPRECATION")
    private fun collectTelephonySignals(context: Context): List<Signal> {
        // The safe cast returns no signal when the service is missing or is not a
        // TelephonyManager.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return emptyList()
        val operator = tm.networkOperatorName.orEmpty()
        return if (operator.equals("android", ignoreCase = true)) {
            listOf(Signal("telephony.operator:$operator", strong = false, category = CATEGORY_TELEPHONY))
        } else {
            emptyList()
        }
    }

    /** 弱信号的类别常量。 */
    const val CATEGORY_X86_OR_VIRT = "x86_or_virt"
    /**
     * Both the cpuinfo signal and the ARC-downgraded ABI signal use this category, so together
     * they add only one to judge's count.
     */
    const val CATEGORY_TELEPHONY = "telephony"
    /**
     * Used only by the weak "unknown" fingerprint rule in matchBuildSignals.
     */
    const val CATEGORY_BUILD_GENERIC = "build_generic"

    /**
     * 模拟器专用 qemu 属性命中（任一条即判强信号）：
     * - ro.kernel.qemu 或 ro.boot.qemu 为 "1"
     * - ro.kernel.qemu.avd_name / ro.boot.qemu.avd_name 非空
     * - ro.hardware.audio.primary 为 "goldfish"
     *
     * 单个属性读取失败时降级为空字符串，不影响其他属性继续采集。
     */
    @SuppressLint("PrivateApi")
    private fun collectQemuPropSignals(): List<Signal> {
        // The reflective lookup happens once per call. If the class or method cannot be found, no
        // property signals are produced.
        val getMethod: Method = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
        }.getOrNull() ?: return emptyList()

        // invoke is called with a null receiver because get is static. A non-String result or a
        // thrown exception becomes an empty string.
        fun prop(key: String): String =
            runCatching { getMethod.invoke(null, key) as? String }.getOrNull().orEmpty()

        val signals = mutableListOf<Signal>()
        // Because of the short-circuit, ro.boot.qemu is read only when ro.kernel.qemu is not "1".
        // Each of the three rules adds at most one signal.
        if (prop("ro.kernel.qemu") == "1" || prop("ro.boot.qemu") == "1") {
            signals += Signal("prop:qemu=1", strong = true)
        }
        if (prop("ro.kernel.qemu.avd_name").isNotEmpty() ||
            prop("ro.boot.qemu.avd_name").isNotEmpty()
        ) {
            signals += Signal("prop:avd_name", strong = true)
        }
        if (prop("ro.hardware.audio.primary") == "goldfish") {
            signals += Signal("prop:audio_goldfish", strong = true)
        }
        return signals
    }

    /**
     * 模拟器常见的文件/设备节点，每个存在的路径判一条强信号。
     *
     * 逐条 exists() 检测，单条检测抛异常时视为不存在。
     */
    private fun collectFileSignals(): List<Signal> {
        // 已知模拟器文件/设备节点路径清单
        val emulatorFiles = listOf(
            // qemu 通道
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            // genyd
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            // vbox86
            "/fstab.vbox86",
            "/init.vbox86.rc",
            "/ueventd.vbox86.rc",
            // nox
            "/fstab.nox",
            "/init.nox.rc",
            "/ueventd.nox.rc",
            "/system/lib/libnoxspeedup.so",
            "/system/bin/nox-prop",
            // microvirt
            "/system/bin/microvirt-prop",
            "/system/bin/microvirtd",
            // ttVM
            "/fstab.ttVM_x86",
            "/init.ttVM_x86.rc",
            "/ueventd.ttVM_x86.rc",
            // andy
            "/fstab.andy",
            "/ueventd.andy.rc",
            // droid4x / windroye
            "/system/lib/libdroid4x.so",
            "/system/etc/init.droid4x.sh",
            "/system/bin/windroyed",
            // android_x86
            "/ueventd.android_x86.rc",
            "/x86.prop",
        )
        // The output keeps list order, and every existing path adds its own strong signal, e.g.
        // "file:/dev/qemu_pipe".
        return emulatorFiles
            .filter { runCatching { File(it).exists() }.getOrDefault(false) }
            .map { Signal("file:$it", strong = true) }
    }

    // ================================================================
    // 判定层：纯函数，不读取 Android API
    // ================================================================

    /**
     * 按权重判定是否为模拟器（纯函数）。
     *
     * 规则：
     * 1. 存在任一强信号 → true。
     * 2. 否则统计弱信号按 category 的去重数，≥2 → true。
     * 3. 单一类别的弱信号 → false。
     */
    internal fun judge(signals: List<Signal>): Boolean {
        // A single strong signal decides the result, and weak signals are then not examined at
        // all.
        if (signals.any { it.strong }) return true
        val weak = signals.filter { !it.strong }
        // Duplicates collapse by category. cpuinfo:intel plus an ARC build.abi entry gives size 1,
        // so the result is false. Adding a telephony signal raises the size to 2, so the result is
        // true. An empty list gives false.
        val catSet = weak.map { it.category }.toSet()
        return catSet.size >= 2
    }

    /**
     * 基于 [Build] 字段判定的纯函数（字段作为参数传入，不读 Android API）。
     *
     * fingerprint/hardware/model/product/manufacturer 命中为强信号；
     * brand/device 同时以 "generic" 开头为强信号；
     * fingerprint 以 "unknown" 开头为 build_generic 类别的弱信号，
     * 由 [judge] 的双信号规则覆盖（与其他类别的弱信号共 2 类才判真）。
     */
    @Suppress("CyclomaticComplexMethod", "LongParameterList")
    internal fun matchBuildSignals(
        fingerprint: String,
        model: String,
        product: String,
        hardware: String,
        manufacturer: String,
        brand: String,
        device: String,
        supportedAbis: List<String>,
    ): List<Signal> {
        val signals = mutableListOf<Signal>()
        // Matching uses lowercased copies, so all checks ignore case, while signal names keep the
        // original text.
        val fp = fingerprint.lowercase()
        val hw = hardware.lowercase()
        val m = model.lowercase()
        val p = product.lowercase()

        // 1. fingerprint 命中——强信号
        when {
            // The first matching branch wins, so the weak "unknown" case applies only when no
            // strong pattern matches. "unknown/sdk_gphone_x86" contains sdk_gphone and is
            // therefore strong.
            fp.startsWith("generic") ||
                fp.contains("emulator") ||
                fp.contains("sdk_gphone") ->
                signals += Signal("build.fingerprint:$fingerprint", strong = true)
            // unknown 开头的 fingerprint：弱信号，单独不够判真
            fp.startsWith("unknown") ->
                signals += Signal("build.fingerprint:$fingerprint",
                    strong = false, category = CATEGORY_BUILD_GENERIC)
        }

        // 2. hardware 命中——强信号
        if (hw.contains("goldfish") ||
            hw.contains("ranchu") ||
            hw.contains("vbox86") ||
            hw.contains("nox") ||
            hw.contains("ttvm") ||
            hw.contains("android_x86")
        ) {
            // Each field adds at most one signal no matter how many of its keywords match.
            signals += Signal("build.hardware:$hardware", strong = true)
        }

        // 3. model 命中——强信号
        if (m.contains("google_sdk") ||
            m.contains("emulator") ||
            m.contains("android sdk built for") ||
            m.contains("sdk_gphone")
        ) {
            signals += Signal("build.model:$model", strong = true)
        }

        // 4. product 命中——强信号
        if (p.contains("google_sdk") ||
            p.contains("sdk_x86") ||
            p.contains("sdk_gphone") ||
            p.contains("vbox86p") ||
            p.contains("emulator") ||
            p.contains("simulator") ||
            p.contains("nox") ||
            p == "sdk"
        ) {
            // Only the bare product "sdk" is an exact comparison. The other values are substring
            // matches, so "sdk_x86_64" matches through "sdk_x86".
            signals += Signal("build.product:$product", strong = true)
        }

        // 5. manufacturer 含 genymotion——强信号
        if (manufacturer.lowercase().contains("genymotion")) {
            signals += Signal("build.manufacturer:$manufacturer", strong = true)
        }

        // 6. brand/device 同时以 generic 开头——强信号
        val b = brand.lowercase()
        val d = device.lowercase()
        // Both fields must start with "generic". Brand "generic" with any other device adds
        // nothing.
        if (b.startsWith("generic") && d.startsWith("generic")) {
            signals += Signal("build.brand_device:$brand/$device", strong = true)
        }

        // The result has at most six signals, one per numbered rule, and only the fingerprint rule
        // can produce a weak one.
        return signals
    }
}
