/*
 * Picks a Material 3 color scheme from the Android version, the dynamicColor flag and the system
 * dark mode, then wraps content in MaterialTheme with it.
 */
package com.ic.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * 应用的 Material 3 主题：Android 12+ 且 [dynamicColor] 为 true 时使用系统动态取色，
 * 否则按系统深浅色模式使用默认配色。
 */
@Composable
fun LitianTheme(
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val darkTheme = isSystemInDarkTheme()
    val colorScheme = when {
        // Branch order matters. On Android 11 with dynamicColor true and dark mode, this branch
        // fails and the darkTheme branch gives darkColorScheme().
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
