/*
 * Stores a non-empty channel code from the OpenInstall wake-up result as the invite code and marks
 * retrieval as successful.
 */
package com.ic.app

import com.ic.c8557.com_97a.utils.MMKVUtils
import io.openinstall.api.OpData
import io.openinstall.api.OpError
import io.openinstall.api.ResultCallBack

class WakeUpResultCallback : ResultCallBack<OpData> {
    override fun onResult(opData: OpData?) {
        // 检查是否成功获取到渠道编码
        opData?.channelCode?.takeIf { it.isNotEmpty() }?.let {
            MMKVUtils.putString("inviteCode", it)
            MMKVUtils.putBoolean("getInviteCodeSuccess", true)
        }
    }

    /**
     * Errors are ignored, so stored values stay unchanged.
     */
    override fun onError(error: OpError?) {}
}
