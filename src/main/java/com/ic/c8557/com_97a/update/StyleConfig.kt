package com.ic.c8557.com_97a.update

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * KCUpdateDialog / ReInitDialog 的風格配置
 */
internal data class StyleConfig(
    val backgroundColors: List<Color>,
    val borderColors: List<Color>,
    val shadowColor: Color,
    val textColor: Color,
    @DrawableRes val imageRes: Int,
    @DrawableRes val closeRes: Int
)
