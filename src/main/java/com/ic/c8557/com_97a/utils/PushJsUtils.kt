package com.ic.c8557.com_97a.utils

/**
 * 推送相关的纯函数工具类。
 */
object PushJsUtils {

    /** FCM payload 中的路由 key。优先级：push_route > route */
    const val KEY_FCM_ROUTE = "route"
    const val KEY_PUSH_ROUTE = "push_route"

    /**
     * 从 FCM payload map 中提取路由。
     * 优先级：push_route > route > null
     *
     * @param lookup lookup 函数（FCM data map 读取）
     */
    fun extractRoute(lookup: (String) -> String?): String? {
        // The fallback to route happens only when push_route is absent. An empty push_route does
        // not fall back and yields null.
        val route = lookup(KEY_PUSH_ROUTE) ?: lookup(KEY_FCM_ROUTE)
        if (route.isNullOrEmpty()) return null
        return route
    }

    /**
     * 构造 JS bridge 调用字符串。
     * 用于通过 webView.loadUrl("javascript:...") 通知 Web 层。
     */
    fun buildBridgeCall(method: String, payload: String?): String {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled:
        // a'b becomes a\'b. A null payload becomes an empty string.
        val safePayload = payload?.replace("\\", "\\\\")?.replace("'", "\\'") ?: ""
        // The && chain makes the call a no-op when the bridge object or the method does not exist.
        return "javascript:window.androidBridge && window.androidBridge.$method && window.androidBridge.$method('$safePayload')"
    }

    /**
     * 转义反斜杠和单引号，用于拼接到 JS 单引号字符串中。
     */
    fun escapeForJs(value: String?): String {
        if (value == null) return ""
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
    }

    /**
     * 按 route 的 hashCode 生成 request code，null 时为 0。
     */
    fun requestCodeFor(route: String?): Int = route.hashCode()
}
