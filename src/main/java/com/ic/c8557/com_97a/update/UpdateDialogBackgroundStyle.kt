/*
 * Lists the three background styles that UpdateDialog switches its colors on.
 */
package com.ic.c8557.com_97a.update

/**
 * IC 更新彈窗的背景風格
 */
enum class UpdateDialogBackgroundStyle {
    DARK_BLUE,
    BLACK,
    LIGHT_WHITE
}
