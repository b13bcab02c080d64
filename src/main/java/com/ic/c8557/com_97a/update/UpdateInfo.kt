package com.ic.c8557.com_97a.update

/**
 * 更新信息：APK 下载地址、版本号、是否强制更新
 */
data class UpdateInfo(
    val downloadUrl: String,
    val versionCode: Int,
    val forceUpdate: Boolean
)
