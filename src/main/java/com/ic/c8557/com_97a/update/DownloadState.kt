/*
 * Three download stages, with ordinals 0, 1 and 2 in declaration order.
 */
package com.ic.c8557.com_97a.update

// 定义下载状态的枚举类
enum class DownloadState {
    NOT_STARTED, DOWNLOADING, COMPLETED
}
