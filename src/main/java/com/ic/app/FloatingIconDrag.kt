package com.ic.app

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 处理浮动按钮的拖动事件
 * 仅上下移动图标
 * 
 * @param iconHeightPx 图标高度（像素）
 * @param containerHeight 容器高度的状态
 * @param offsetY Y轴偏移的状态
 */
internal suspend fun PointerInputScope.detectFloatingIconDrag(
    iconHeightPx: Int,
    containerHeight: MutableState<Int>,
    offsetY: MutableState<Float>,
) {
    // FloatingIconFunction runs applyIconOffset for each drag step.
    @Suppress("UNCHECKED_CAST")
    detectVerticalDragGestures(
        onVerticalDrag = FloatingIconFunction(iconHeightPx, containerHeight, offsetY)
            as (androidx.compose.ui.input.pointer.PointerInputChange, Float) -> Unit
    )
}

/**
 * 应用图标偏移量
 * 负责计算和限制图标的移动范围
 * 
 * @param iconHeightPx 图标高度（像素）
 * @param containerHeight 容器高度的状态
 * @param offsetY Y轴偏移的状态
 * @param change 触摸事件
 * @param dragAmount 拖动量
 */
internal fun applyIconOffset(
    iconHeightPx: Int,
    containerHeight: MutableState<Int>,
    offsetY: MutableState<Float>,
    change: androidx.compose.ui.input.pointer.PointerInputChange,
    dragAmount: Float
) {
    change.consume() // 消费事件，防止冒泡

    // 计算最大允许偏移量，确保图标不会超出容器上下边界
    val controlAreaHeight = containerHeight.value - iconHeightPx
    // The offset is measured from the container's centre, so the icon moves half the spare height
    // either way. For example, a 1000 container with a 200 icon allows ±400. It is floored at zero
    // so coerceIn never gets min greater than max.
    val maxOffset = (controlAreaHeight / 2f).coerceAtLeast(0f)

    // 更新Y轴偏移量，并限制在允许范围内
    offsetY.value = (offsetY.value + dragAmount)
        .coerceIn(-maxOffset, maxOffset)
}
