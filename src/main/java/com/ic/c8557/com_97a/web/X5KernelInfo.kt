/*
 * Reads the X5 kernel version and whether the kernel can load, is initialized and is shared, then
 * records these as Sentry tags, a breadcrumb and a log line. probe stops after one success or
 * after three attempts, and never throws.
 */
package com.ic.c8557.com_97a.web

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.ic.c8557.com_97a.sentry.SentryUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsShareManager

/**
 * X5 内核信息探测。
 *
 * 策略：
 *  - 最多探测 3 次，成功一次后不再探测。
 *  - 任何 Throwable 一律吞掉并 [LogUtils.w]，不抛给上层。
 *  - 结果写入 Sentry tag 与 breadcrumb，并输出到 Logcat。
 */
object X5KernelInfo {
    private const val TAG = "X5KernelInfo"
    private const val MAX_ATTEMPTS = 3

    @Volatile private var attempts = 0
    @Volatile private var probed = false

    fun probe(context: Context) {
        if (probed) return
        if (attempts >= MAX_ATTEMPTS) return
        // The counter rises before the try, so failed probes use up attempts too: after three
        // failures, later calls return at once.
        attempts++
        try {
            val tbsVersion = QbSdk.getTbsVersion(context)
            val canLoadX5 = QbSdk.canLoadX5(context)
            val coreInited = QbSdk.isTbsCoreInited()
            val sharedKernel = TbsShareManager.isThirdPartyApp(context)
            SentryUtils.setTag("x5_core_version", tbsVersion.toString())
            SentryUtils.setTag("x5_can_load", canLoadX5.toString())
            SentryUtils.setTag("x5_core_inited", coreInited.toString())
            SentryUtils.setTag("x5_kernel_shared", sharedKernel.toString())
            SentryUtils.addBreadcrumb(
                "x5.kernel_probe",
                "X5 内核观测 version=$tbsVersion canLoad=$canLoadX5 inited=$coreInited shared=$sharedKernel"
            )
            LogUtils.d(TAG, "probe version=$tbsVersion canLoad=$canLoadX5 inited=$coreInited shared=$sharedKernel")
            // Set last, so a failure while tagging or logging still allows a retry.
            probed = true
        } catch (t: Throwable) {
            LogUtils.w(TAG, "probe fail", t)
        }
    }
}
