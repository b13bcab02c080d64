/*
 * Returns a device identifier: the system ANDROID_ID when it is non-empty, otherwise an MD5
 * fingerprint of build fields and first install time, saved under one MMKV key so later calls and
 * launches reuse it. getDeviceId keeps the first non-empty result in memory. fallbackDeviceId
 * reads the stored value or writes a new one. generateFingerprint gathers the inputs and
 * buildFingerprint hashes them. A failing step yields an empty string rather than throwing.
 */
package com.ic.c8557.com_97a.utils

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.ic.c8557.com_97a.crashlytics.CrashlyticsUtils
import java.security.MessageDigest

/**
 * 设备ID获取工具类
 * 优先使用ANDROID_ID，降级为设备信息哈希
 */
object DeviceIdUtils {

    private const val KEY_FALLBACK_DEVICE_ID = "fallback_device_id"

    private const val TAG = "DeviceIdUtils"

    /**
     * Holds the first non-empty ID. It is volatile so a value written on one thread is seen by
     * others, though two threads may both compute the ID before either stores it.
     */
    @Volatile
    private var cached: String? = null

    /**
     * 获取设备唯一标识
     * 优先使用ANDROID_ID，降级为设备信息哈希
     *
     * @return 设备唯一标识字符串
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        cached?.let { return it }
        val deviceId = try {
            val baseId = Settings.Secure.getString(
                Utils.getApp().contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // ANDROID_ID 可能为 null 或空串，此时降级为设备信息哈希
            if (baseId.isNullOrEmpty()) {
                fallbackDeviceId()
            } else {
                baseId
            }
        } catch (e: Exception) {
            CrashlyticsUtils.recordException(e, "getDeviceId")
            // Any exception while reading ANDROID_ID, including one from Utils.getApp(), is
            // recorded, and the stored or generated fallback is used instead.
            fallbackDeviceId()
        }
        // 空值不缓存，下次调用重新获取
        if (deviceId.isNotEmpty()) {
            cached = deviceId
        }
        return deviceId
    }

    /**
     * 降级方案：基于设备信息生成哈希ID
     * 当ANDROID_ID不可用时使用，生成后持久化到 MMKV
     */
    private fun fallbackDeviceId(): String {
        return try {
            val saved = MMKVUtils.getString(KEY_FALLBACK_DEVICE_ID, "")
            // A saved value wins over a fresh fingerprint, so the ID stays the same even if build
            // fields later change.
            if (saved.isNotEmpty()) return saved
            val generated = generateFingerprint()
            // An empty fingerprint is not persisted, so the next call tries to generate one again.
            if (generated.isNotEmpty()) {
                MMKVUtils.putString(KEY_FALLBACK_DEVICE_ID, generated)
            }
            generated
        } catch (e: Exception) {
            LogUtils.e(TAG, "生成备用设备ID失败", e)
            ""
        }
    }

    /**
     * 生成设备信息哈希ID：基于设备信息 + 首次安装时间
     */
    private fun generateFingerprint(): String {
        return try {
            val app = Utils.getApp()
            val firstInstallTime = app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
            buildFingerprint(
                Build.MODEL,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                firstInstallTime
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "生成设备信息哈希失败", e)
            ""
        }
    }

    /**
     * 拼接设备信息后计算 MD5，返回小写十六进制字符串；失败时返回空串
     */
    fun buildFingerprint(
        model: String,
        manufacturer: String,
        brand: String,
        release: String,
        sdkInt: Int,
        firstInstallTime: Long,
    ): String {
        return try {
            // For example, fields M, X, B, 14, 34 and 123 give "M_X_B_14_34_123". The 16-byte
            // digest then becomes 32 lowercase hex characters.
            val source = "${model}_${manufacturer}_${brand}_${release}_${sdkInt}_$firstInstallTime"
            val hash = MessageDigest.getInstance("MD5")
                .digest(source.toByteArray(Charsets.UTF_8))
            hash.joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            LogUtils.e(TAG, "生成设备信息哈希失败", e)
            ""
        }
    }
}
