package com.ic.c8557.com_97a.update

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * NoticeDialog 的風格配置與文案
 */
internal data class NoticeStyleConfig(
    val backgroundColors: List<Color>,
    val borderColors: List<Color>,
    val buttonColors: List<Color>,
    val shadowColor: Color,
    val titleColor: Color,
    val lefttextColor: Color,
    val righttextColor: Color,
    @DrawableRes val imageRes: Int,
    @DrawableRes val noticeRes: Int,
    val messageText: String,
    val leftButtonText: String,
    val rightButtonText: String
)
