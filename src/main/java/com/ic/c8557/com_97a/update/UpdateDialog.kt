/*
 * Draws a modal update prompt over a dimmed full-screen scrim, styled by one of three background
 * styles. The caller owns the download state: it passes state, progress and sizes in, and gets
 * onConfirm calls both from the button and automatically on WiFi when nothing has started. The
 * card shows a progress bar with text while downloading and a single button otherwise. forceUpdate
 * hides the close mark and makes back do nothing.
 */
package com.ic.c8557.com_97a.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.NetworkUtils
import com.ic.app.R

/**
 * IC 更新彈窗，背景隨 [backgroundStyle] 變化。WiFi 下自動開始下載；強制更新時返回鍵無效，也沒有關閉按鈕。
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    state: DownloadState = DownloadState.NOT_STARTED,
    progress: Float = 0f,
    sizeDownloaded: String = "",
    sizeTotal: String = "",
    backgroundStyle: UpdateDialogBackgroundStyle = UpdateDialogBackgroundStyle.DARK_BLUE
) {
    // This is read once per composition and not observed. A network change alone does not
    // recompose, so the value only updates when something else causes a recomposition.
    val isWifiConnected = NetworkUtils.isWifiConnected()

    val backgroundColors = when (backgroundStyle) {
        UpdateDialogBackgroundStyle.DARK_BLUE -> listOf(Color(0xFF080229), Color(0xFF251E5E))
        UpdateDialogBackgroundStyle.BLACK -> listOf(Color(0xFF000000), Color(0xFF212121))
        UpdateDialogBackgroundStyle.LIGHT_WHITE -> listOf(Color(0xFFFFFFFF), Color(0xFFF2F2F2))
    }
    // Only LIGHT_WHITE uses dark text, and the two dark backgrounds use white. Only BLACK gets its
    // own button color.
    val textColor = if (backgroundStyle == UpdateDialogBackgroundStyle.LIGHT_WHITE) Color(0xFF333333) else Color.White
    val buttonColor = if (backgroundStyle == UpdateDialogBackgroundStyle.BLACK) Color(0xFFB47D2D) else Color(0xFF0C97F6)

    // Sizes "3.2MB" and "10MB" give "3.2MB / 10MB". With no sizes, progress 0.456 gives 45.6 and
    // then "45%", progress 1.2 is capped to "100%", and progress 0 gives empty text.
    val progressText = when {
        sizeDownloaded.isNotEmpty() && sizeTotal.isNotEmpty() -> "$sizeDownloaded / $sizeTotal"
        progress > 0f -> "${(progress * 100).coerceIn(0f, 100f).toInt()}%"
        else -> ""
    }

    // WiFi 下自動開始下載
    LaunchedEffect(isWifiConnected, state) {
        // The effect is keyed on both values, so it reruns when state changes. If state returns to
        // NOT_STARTED while on WiFi, onConfirm is called again.
        if (isWifiConnected && state == DownloadState.NOT_STARTED) {
            onConfirm()
        }
    }

    // The handler is registered even for forced updates, so back is consumed and does nothing
    // rather than reaching the activity.
    BackHandler {
        if (!info.forceUpdate) onDismissRequest()
    }

    // The empty click handler takes taps on the scrim, so they neither reach the screen beneath
    // nor dismiss the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .background(Brush.verticalGradient(backgroundColors), RoundedCornerShape(15.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (!info.forceUpdate) {
                Text(
                    text = "\u2715",
                    modifier = Modifier
                        .align(Alignment.End)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onDismissRequest() },
                    fontSize = 18.sp,
                    color = textColor,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                text = stringResource(R.string.new_version_found),
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))
            // The bar clamps progress on its own, separately from progressText, so out-of-range
            // progress still draws a valid bar.
            if (state == DownloadState.DOWNLOADING) {
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = buttonColor
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.downloading),
                    color = textColor,
                    fontSize = 14.sp
                )
                // With progress 0 and no sizes, the text is empty and only the bar and label
                // appear.
                if (progressText.isNotEmpty()) {
                    Text(text = progressText, color = textColor, fontSize = 12.sp)
                }
            } else {
                // 下載完成後再點擊交由 onConfirm 安裝
                Button(
                    onClick = { onConfirm() },
                    modifier = Modifier
                        .width(180.dp)
                        .height(40.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonColor),
                    content = if (state == DownloadState.COMPLETED) UpdateDialogSingletons.completedButtonContent else UpdateDialogSingletons.updateNowButtonContent
                )
            }
        }
    }
}
