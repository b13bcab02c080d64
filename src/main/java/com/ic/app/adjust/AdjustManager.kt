package com.ic.app.adjust

import android.content.Context
import com.blankj.utilcode.util.LogUtils

/**
 * Adjust 归因管理
 * 本构建为 noadjust 渠道（BuildConfig.FLAVOR），不带 Adjust SDK：init 不启动任何东西，也没有 adid
 */
object AdjustManager {

    private const val TAG = "AdjustManager"

    fun init(context: Context) {
        LogUtils.d(TAG, "noadjust 渠道，跳过 Adjust 初始化")
    }

    /**
     * Adjust 设备 id，没有时为空串
     */
    fun getAdid(): String = ""
}
