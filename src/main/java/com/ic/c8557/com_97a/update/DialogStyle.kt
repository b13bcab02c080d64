/*
 * Enumerates the three dialog color styles: red, blue and black.
 */
package com.ic.c8557.com_97a.update

/**
 * 彈窗風格定義
 */
enum class DialogStyle {
    RED,
    BLUE,
    BLACK
}
