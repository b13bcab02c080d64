package com.ic.c8557.com_97a.utils

/**
 * 版本检查接口地址（DNS 劫持探测用）
 */
object VersionCheckApi {

    private const val PATH = "api/v/app/version"

    /** baseUrl 后拼接版本检查路径，缺少的 "/" 会补上 */
    fun urlFor(baseUrl: String): String {
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return base + PATH
    }
}
