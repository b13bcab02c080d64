package com.ic.c8557.com_97a.utils

/**
 * 通知权限的决策辅助类。
 *
 * Android 13 (API 33) 起引入运行时 POST_NOTIFICATIONS 权限。
 *
 * 决策逻辑：
 * - 已授权 → ALREADY_ENABLED
 * - API 33 以下，或已拒绝且勾了"不再询问" → OPEN_SETTINGS：打开设置页
 * - 其他情况 → REQUEST_PERMISSION：弹运行时权限弹窗
 *
 * 决策逻辑为纯函数 [decide]，不依赖 Android SDK。
 */
object NotificationPermissionHelper {

    /** 下一步动作 */
    enum class Action {
        /** 已授权 */
        ALREADY_ENABLED,

        /** 弹运行时权限请求弹窗 */
        REQUEST_PERMISSION,

        /**
         * 跳转到设置页
         *
         * 涵盖两种情况：
         *  - API 33 以下的设备：没有运行时弹窗
         *  - Android 13+ 但用户勾了"不再询问"：运行时弹窗不会再弹，引导用户去设置页
         */
        OPEN_SETTINGS,
    }

    /**
     * 根据当前权限状态 + SDK 版本决定下一步动作。
     *
     * @param sdkVersion       Build.VERSION.SDK_INT
     * @param isPermissionGranted POST_NOTIFICATIONS 目前是否已授权
     * @param isPermissionBlocked 用户是否已勾选"不再询问"（用于 Android 13+ 判断是否需要跳转设置页）
     * @return 下一步动作
     */
    fun decide(
        sdkVersion: Int,
        isPermissionGranted: Boolean,
        isPermissionBlocked: Boolean,
    ): Action {
        // Granted is checked before the SDK version, so a device below API 33 with notifications
        // on reports ALREADY_ENABLED rather than OPEN_SETTINGS. Below 33, isPermissionBlocked is
        // never consulted.
        if (isPermissionGranted) return Action.ALREADY_ENABLED
        // API 33 以下：运行时权限弹窗不存在，权限要在系统设置里开
        if (sdkVersion < 33) return Action.OPEN_SETTINGS
        // Android 13+ 但用户已勾"不再询问"：引导去设置页
        if (isPermissionBlocked) return Action.OPEN_SETTINGS
        // 正常路径：弹运行时权限请求弹窗
        return Action.REQUEST_PERMISSION
    }
}
