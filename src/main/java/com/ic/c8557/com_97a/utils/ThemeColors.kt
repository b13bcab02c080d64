/*
 * Maps the stored KC_STYLE value to one dialog background colour and caches the style on first
 * use. Call refresh after KC_STYLE changes, because the cached value is not read again otherwise.
 */
package com.ic.c8557.com_97a.utils

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/**
 * 全局主题色：按 KC_STYLE（red 默认 / blue / black）取弹窗风格的底色
 */
object ThemeColors {

    @Volatile
    private var style: String? = null

    private fun style(): String {
        return style ?: MMKVUtils.getString(MMKVUtils.KC_STYLE, "red").also { style = it }
    }

    /**
     * KC_STYLE 变更后重新读取
     */
    fun refresh() {
        style = MMKVUtils.getString(MMKVUtils.KC_STYLE, "red")
    }

    @ColorInt
    fun primary(): Int {
        // Any value other than "blue" or "black", "red" included, gives the red colour.
        return when (style()) {
            "blue" -> 0xFF080229.toInt()
            "black" -> 0xFF000000.toInt()
            else -> 0xFF240100.toInt()
        }
    }

    /**
     * 主题色的 CSS 写法 #RRGGBB
     */
    fun primaryHex(): String = String.format("#%06X", primary() and 0xFFFFFF)

    fun primaryDrawable(): Drawable = ColorDrawable(primary())
}
