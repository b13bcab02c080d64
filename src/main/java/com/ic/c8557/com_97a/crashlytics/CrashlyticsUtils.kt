/*
 * Reports non-fatal exceptions to Firebase Crashlytics after setting a "tag" custom key, and
 * copies arbitrary maps into Crashlytics keys.
 */
package com.ic.c8557.com_97a.crashlytics

import com.blankj.utilcode.util.LogUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.KeyValueBuilder
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.ic.c8557.com_97a.utils.FunctionDispatcher

/**
 * Crashlytics 上报工具：非致命异常带上出错位置 tag
 */
object CrashlyticsUtils {

    private const val TAG = "CrashlyticsUtils"

    /**
     * 记录非致命异常
     * @param tag 出错位置，写入自定义键 "tag"
     */
    fun recordException(e: Throwable, tag: String) {
        // Any Exception from getting the instance, setting keys or recording is logged and
        // swallowed, so callers never see it.
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            @Suppress("UNCHECKED_CAST")
            crashlytics.setCustomKeys(FunctionDispatcher(mapOf("tag" to tag), -1) as KeyValueBuilder.() -> Unit)
            crashlytics.recordException(e)
        } catch (ex: Exception) {
            LogUtils.e(TAG, "recordException 失败: $tag", ex)
        }
    }

    /**
     * 把 map 的每一项写成 Crashlytics 自定义键
     */
    fun applyCustomKeys(map: Map<*, *>, builder: KeyValueBuilder) {
        // Keys and values go through toString, so a null becomes the text "null".
        map.forEach { (k, v) -> builder.key(k.toString(), v.toString()) }
    }
}
