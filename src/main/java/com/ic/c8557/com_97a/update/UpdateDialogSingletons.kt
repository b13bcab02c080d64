package com.ic.c8557.com_97a.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ic.app.R

/**
 * Pre-computed composable singletons for [UpdateDialog].
 */
internal object UpdateDialogSingletons {

    /** Update button content */
    val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.update_now), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /** Update button content */
    val completedButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.update_now), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
