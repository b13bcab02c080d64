/*
 * Holds one reusable composable lambda for the confirm button body of [DnsUpdateDialog], typed as
 * RowScope content. Because it is a val in an object, it is built once and shared by every use. It
 * fills all the space the button gives it and paints a horizontal gradient between two pale
 * yellows. The gradient is drawn in a shape whose corners are rounded at 25 percent of the shorter
 * side, and a label is centered on top.
 */
package com.ic.c8557.com_97a.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.ic.app.R

/**
 * Pre-computed composable singletons for [DnsUpdateDialog].
 */
internal object DnsUpdateDialogSingletons {

    /** Confirm button content: gradient background with a centered label. */
    val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(listOf(Color(0xFFFFF391), Color(0xFFFFDE7B))),
                    shape = RoundedCornerShape(25)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Box already centers the label, so TextAlign.Center only changes layout if the
            // confirm string wraps onto several lines.
            Text(
                text = stringResource(id = R.string.confirm),
                color = Color(0xFF4E241D),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
