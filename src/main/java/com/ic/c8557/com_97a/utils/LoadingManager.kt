package com.ic.c8557.com_97a.utils

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/**
 * 全屏 Loading 管理：在宿主根布局上叠加一层 ComposeView，显示时以主题主色铺满并拦截触摸。
 */
class LoadingManager(private val activity: Activity) {

    companion object {
        /**
         * [FullScreenLoading] 的重组入口（TargetIndexFunction kind 1）：用给定 Composer 重新执行它。
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun fullScreenLoadingAction(manager: LoadingManager, isLoading: Boolean, changed: Int, composer: Composer, force: Int) {
            (manager.content as (Boolean, Composer, Int) -> Unit)(isLoading, composer, changed or 1)
        }
    }

    private var loadingView: ComposeView? = null
    private val showing = mutableStateOf(false)
    private val content: @Composable (Boolean) -> Unit = { FullScreenLoading(it) }

    fun initialize(parent: ViewGroup) {
        loadingView = ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { content(showing.value) }
        }
        parent.addView(loadingView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun showLoading() {
        loadingView?.bringToFront()
        showing.value = true
    }

    fun hideLoading() {
        showing.value = false
    }

    fun isLoadingShowing(): Boolean = showing.value

    fun destroy() {
        showing.value = false
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }

    @Composable
    fun FullScreenLoading(isLoading: Boolean) {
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
