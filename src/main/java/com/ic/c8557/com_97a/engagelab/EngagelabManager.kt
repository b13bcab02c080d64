/*
 * Starts the EngageLab core and push SDK using an app key from string resources, and reads the
 * registration ID. Both paths catch every Throwable, so SDK failures are logged instead of
 * reaching the caller.
 */
package com.ic.c8557.com_97a.engagelab

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.engagelab.privates.core.api.MTCorePrivatesApi
import com.engagelab.privates.push.api.MTPushPrivatesApi
import com.ic.app.R
import com.ic.c8557.com_97a.sentry.SentryUtils

/**
 * EngageLab 推送初始化
 *
 * 仅在配置了 `engagelabAppKey` 时执行初始化；未配置则跳过。
 */
object EngagelabManager {

    private const val TAG = "EngagelabManager"

    /**
     * 初始化 EngageLab（Core + Push）。
     * 若 strings.xml 中 engagelabAppKey 为空则直接返回。
     */
    fun init(context: Context) {
        // Trimming means a key made only of whitespace also counts as blank and skips
        // initialization.
        val appKey = context.getString(R.string.engagelabAppKey).trim()
        if (appKey.isBlank()) {
            LogUtils.d(TAG, "engagelabAppKey is blank, skip EngageLab init")
            return
        }
        try {
            // 关闭调试模式
            MTCorePrivatesApi.configDebugMode(context, false)
            MTCorePrivatesApi.setEnableUdp(context, false)
            MTCorePrivatesApi.configAppKey(context, appKey)
            MTPushPrivatesApi.init(context)
            LogUtils.d(TAG, "EngageLab init done")
        } catch (e: Throwable) {
            LogUtils.e(TAG, "EngageLab init fail", e)
            SentryUtils.captureException(e, "EngageLab init fail")
        }
    }

    /**
     * 获取 EngageLab Registration ID。
     * 结果为空或发生异常时返回空字符串。
     */
    fun getRegistrationId(context: Context): String {
        return try {
            // A null ID and any exception both map to an empty string, so callers must treat "" as
            // no ID.
            MTCorePrivatesApi.getRegistrationId(context) ?: ""
        } catch (e: Throwable) {
            LogUtils.e(TAG, "getRegistrationId fail", e)
            ""
        }
    }
}
