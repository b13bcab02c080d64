package com.ic.app

/**
 * 运行验证请求
 * @param currentHost 当前域名
 * @param apiUrl 需要验证的 API 端点
 * @param data 请求数据
 * @param startTime 开始时间
 * @return 验证是否成功
 */
suspend fun HostURLManager.runVerificationAttempt(
    currentHost: String,
    apiUrl: String,
    data: String,
    startTime: Long
): Boolean {
    // Plain concatenation with no separator added, so the host and path must already join cleanly.
    val currentUrl = currentHost.plus(apiUrl)
    return tryApiEndpoint(currentUrl, data, startTime, apiUrl)
}
