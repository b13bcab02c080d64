/*
 * Shows a full-screen loading overlay on top of an activity's views through a ComposeView added to
 * a given parent. One Compose state, showing, is the only switch: showLoading and hideLoading flip
 * it, and the view's content recomposes to draw or hide the overlay. initialize must run first to
 * create and attach the view, and destroy detaches it and drops the reference.
 */
package com.ic.c8557.com_97a.utils

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.ic.app.TargetIndexFunction

/**
 * 全屏 Loading 管理：在宿主根布局上叠加一层 ComposeView，显示时以主题主色铺满并拦截触摸。
 */
class LoadingManager(private val activity: Activity) {

    companion object {
        /**
         * 全屏 Loading 内容（TargetIndexFunction kind 1 带 Composer 调用）：[isLoading] 为 true 时
         * 以主题主色铺满并拦截触摸。
         */
        @Composable
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun fullScreenLoadingAction(manager: LoadingManager, isLoading: Boolean, index: Int) {
            // When hidden, nothing is emitted, so the attached view draws nothing.
            if (!isLoading) return
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(ThemeColors.primary()))
                    .pointerInput(Unit) {},
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }

    private var loadingView: ComposeView? = null
    /**
     * This is read inside setContent, so changing its value recomposes the overlay.
     */
    private val showing = mutableStateOf(false)

    fun initialize(parent: ViewGroup) {
        loadingView = ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                @Suppress("UNCHECKED_CAST")
                (TargetIndexFunction(this@LoadingManager, showing.value, 0, 1) as @Composable () -> Unit)()
            }
        }
        parent.addView(loadingView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun showLoading() {
        // Moves the view above siblings added after initialize. Before initialize there is no
        // view, and only the flag changes.
        loadingView?.bringToFront()
        showing.value = true
    }

    fun hideLoading() {
        showing.value = false
    }

    fun isLoadingShowing(): Boolean = showing.value

    /**
     * The flag is cleared before detaching, so isLoadingShowing reports false afterwards. A later
     * showLoading has no view until initialize runs again.
     */
    fun destroy() {
        showing.value = false
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }
}
