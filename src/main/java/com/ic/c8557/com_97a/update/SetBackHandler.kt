/*
 * Wraps BackHandler so onBack runs instead of the default back action.
 */
package com.ic.c8557.com_97a.update

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * 攔截返回鍵
 */
@Composable
fun SetBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
}
