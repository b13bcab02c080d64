/*
 * Renders an app-update prompt as a full-screen Compose overlay and turns taps, back presses and
 * the download status into calls on the two callbacks it receives. The caller owns the download.
 * It passes in state, progress and size strings, and the dialog only reads them to pick the button
 * label, draw a progress fill and format size or percent text. On Wi-Fi with nothing started, an
 * effect calls onConfirm by itself; otherwise the user starts the download from the gold button.
 * The previews at the end render sample inputs in the idle, downloading and right-to-left layouts,
 * with network checks bypassed.
 */
package com.ic.c8557.com_97a.update

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.NetworkUtils
import com.ic.app.R

/**
 * Full-screen update dialog drawn over a dark scrim. When info.forceUpdate is true, back presses
 * do nothing, the bottom close button is hidden and the ✕ in the header does nothing.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun DarkUpdateDialog(
    info: UpdateInfo,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    state: DownloadState = DownloadState.NOT_STARTED,
    progress: Float = 0f,
    sizeDownloaded: String = "",
    sizeTotal: String = ""
) {
    //设置边框
    val borderColor = Color(0xFFE7D37A)

    //设置背景
    val backgroundBrush = Brush.verticalGradient(
        0.024f to Color(0xFF000000),
        0.2885f to Color(0xFF1B1B1B),
        1f to Color(0xFF212121)
    )

    //设置阴影
    val shadowColor = Color(0x99000000)

    //设置标题
    val titleTextColor = Color.White
    val titleTextSize = 18.sp

    //设置按钮字体
    val btnTextColor = Color(0xFF7B1801)
    val btnTextSize = 16.sp

    //设置进度文本颜色
    val progressTextColor = Color(0xFFFFF391)

    // Network checks are skipped in previews
    val isInPreview = LocalInspectionMode.current

    // Network type detection
    val isWifiConnected = if (isInPreview) true else NetworkUtils.isWifiConnected()
    // Both network flags are read synchronously during composition and are not observed. A network
    // change is only picked up when something else causes a recomposition. In previews, Wi-Fi is
    // assumed, so the idle label is the Wi-Fi one.
    val isMobileConnected = if (isInPreview) false else NetworkUtils.isMobileData()

    // Size text takes priority over percent: "6.5MB" and "10.0MB" give "6.5MB / 10.0MB" whatever
    // the progress is. With only progress 0.654, the result is "65%" because toInt truncates, and
    // 1.2 is clamped to "100%". Progress 0 with a missing size gives an empty string, which hides
    // both progress texts below.
    val progressText = when {
        sizeDownloaded.isNotEmpty() && sizeTotal.isNotEmpty() -> "$sizeDownloaded / $sizeTotal"
        progress > 0f -> "${(progress * 100).coerceIn(0f, 100f).toInt()}%"
        else -> ""
    }

    // One wrapper serves back press, the ✕ and the bottom close image, so all three reach the same
    // callback.
    val dismiss: () -> Unit = { onDismissRequest() }

    // Skipped in inspection mode, so previews never trigger onConfirm and install no back handler.
    if (!isInPreview) {
        // Auto-start download on WiFi when dialog appears
        LaunchedEffect(isWifiConnected, state) {
            // Keyed on both Wi-Fi and state, so the effect reruns when either changes. It fires
            // only while state is NOT_STARTED, so once the caller moves to DOWNLOADING it does not
            // repeat. If the caller goes back to NOT_STARTED while still on Wi-Fi, onConfirm is
            // called again.
            if (isWifiConnected && state == DownloadState.NOT_STARTED) {
                onConfirm()
            }
        }

        // Back press dismisses the dialog unless the update is forced
        BackHandler {
            // With forceUpdate, the handler still intercepts the press and does nothing, so back
            // neither dismisses the dialog nor falls through to the activity.
            if (!info.forceUpdate) {
                dismiss()
            }
        }
    }

    // The scrim consumes clicks without dismissing
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(shadowColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {

        // A fixed 300dp column holds the card and, when the dialog is dismissible, a close button
        // beneath it.
        Column(
            modifier = Modifier.width(300.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The card, the header image and the ✕ are stacked here in drawing order, so the image
            // is painted over the card's top and the ✕ over the image.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {

                // The 25dp top padding pushes the card down so the top-aligned image overhangs its
                // upper edge. Background and border come before the inner padding, so they cover
                // the whole rounded card.
                Column(
                    modifier = Modifier
                        .padding(top = 25.dp)
                        .fillMaxWidth(fraction = 1f)
                        .background(brush = backgroundBrush, shape = RoundedCornerShape(15.dp))
                        .border(1.dp, borderColor, RoundedCornerShape(15.dp))
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // This empty space sits under the header image that is drawn later in the same
                    // Box, so the title starts below the artwork.
                    Spacer(modifier = Modifier.height(150.dp))

                    val titleText = stringResource(R.string.new_version_found)
                    Text(
                        text = buildAnnotatedString {
                            // The 33sp indent applies only to the first line of the title
                            // paragraph; wrapped lines start at the left edge.
                            withStyle(ParagraphStyle(textIndent = TextIndent(firstLine = 33.sp))) {
                                append(titleText)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = titleTextSize,
                        color = titleTextColor,
                        fontWeight = FontWeight.Bold
                    )

                    // A yellow copy of the progress text shown above the button, only while
                    // downloading and only when progressText is non-empty.
                    if (state == DownloadState.DOWNLOADING && progressText.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = progressText,
                            modifier = Modifier.padding(horizontal = 40.dp),
                            fontSize = 11.sp,
                            color = progressTextColor,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // The pill is 180 by 36dp and clipped to an 18dp radius so the layers inside
                    // follow its shape. Outside DOWNLOADING, a tap always calls onConfirm. While
                    // downloading, the tap is enabled only when mobile data is reported connected.
                    Box(
                        modifier = Modifier
                            .width(180.dp)
                            .height(36.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = state != DownloadState.DOWNLOADING || isMobileConnected,
                                onClick = { onConfirm() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The gold base is drawn first; the progress fill and the text are layered
                        // on top in declaration order.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    brush = Brush.verticalGradient(
                                        0f to Color(0xFFFFFFEC),
                                        0.3365f to Color(0xFFFDF09C),
                                        0.715f to Color(0xFFB68030),
                                        0.835f to Color(0xFFB47D2D),
                                        1f to Color(0xFFF1BF45)
                                    ),
                                    shape = RoundedCornerShape(18.dp)
                                )
                        )

                        // Progress 0 draws no fill, even while downloading.
                        if (state == DownloadState.DOWNLOADING && progress > 0f) {
                            // This call sits inside the if, so its animation state is dropped
                            // whenever the branch leaves composition. On first entry the value
                            // starts at the current progress, and later updates tween toward the
                            // new target over 30ms.
                            val animatedProgress by animateFloatAsState(
                                targetValue = progress,
                                animationSpec = tween(durationMillis = 30),
                                label = "dark_progress_animation"
                            )
                            // The width is a fraction of the 180dp button, so 0.65 gives about
                            // 117dp. CenterStart follows layout direction, so under RTL the fill
                            // grows from the right edge.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(animatedProgress)
                                    .fillMaxHeight()
                                    .background(
                                        brush = Brush.horizontalGradient(
                                            0f to Color(0xFFB47D2D),
                                            1f to Color(0xFFB47D2D)
                                        ),
                                        shape = RoundedCornerShape(18.dp)
                                    )
                                    .align(Alignment.CenterStart)
                            )
                        }

                        // Same condition as the yellow line above. During DOWNLOADING with an
                        // empty progressText, the button falls back to the action label instead.
                        if (state == DownloadState.DOWNLOADING && progressText.isNotEmpty()) {
                            // Show progress text
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = stringResource(R.string.downloading),
                                    fontSize = 14.sp,
                                    color = btnTextColor,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                Text(
                                    text = progressText,
                                    fontSize = 12.sp,
                                    color = btnTextColor,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            // Show action button
                            val actionText = when (state) {
                                // NOT_STARTED shows update_now on Wi-Fi and click_to_download
                                // otherwise. COMPLETED shows download_completed. Any other state,
                                // including DOWNLOADING with no progress text, falls to
                                // update_now.
                                DownloadState.NOT_STARTED -> if (isWifiConnected) {
                                    stringResource(R.string.update_now)
                                } else {
                                    stringResource(R.string.click_to_download)
                                }
                                DownloadState.COMPLETED -> stringResource(R.string.download_completed)
                                else -> stringResource(R.string.update_now)
                            }

                            Text(
                                text = actionText,
                                modifier = Modifier.padding(horizontal = 30.dp, vertical = 8.dp),
                                fontSize = btnTextSize,
                                color = btnTextColor,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Drawn after the card, so it covers the card's 25dp top offset and the 150dp
                // spacer. FillWidth scales it to the full 300dp width, and its height follows the
                // image's own aspect ratio.
                Image(
                    painter = painterResource(R.mipmap.black_bg),
                    contentDescription = "Update Rocket",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )

                // Declared last in the Box, so it sits above the image and receives taps. TopEnd
                // and the end padding mirror to the left under RTL.
                Text(
                    text = "\u2715",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 37.dp, end = 16.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // With forceUpdate, the ✕ is still shown and still consumes taps, but
                            // it does nothing.
                            if (!info.forceUpdate) dismiss()
                        },
                    fontSize = 18.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }

            // Left out entirely with forceUpdate, so no space is reserved below the card either.
            if (!info.forceUpdate) {
                Spacer(modifier = Modifier.height(16.dp))
                Image(
                    painter = painterResource(R.mipmap.black_btm_close),
                    contentDescription = "Close",
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            dismiss()
                        }
                )
            }
        }
    }
}

/* ---------- Previews ---------- */
@Preview(showBackground = true)
@Composable
fun DarkUpdateDialogForcePreview() {
    val sample = UpdateInfo("https://example.com/app.apk", 2, true)
    // NOT_STARTED combined with the Wi-Fi assumption used in previews shows the update_now label,
    // and no auto-start runs.
    DarkUpdateDialog(
        info = sample,
        onDismissRequest = {},
        onConfirm = {},
        state = DownloadState.NOT_STARTED
    )
}

@Preview(showBackground = true)
@Composable
fun DarkUpdateDialogNotStartedPreview() {
    val sample = UpdateInfo("https://example.com/app.apk", 2, false)
    // Same idle state as the previous preview; only the third UpdateInfo argument differs.
    DarkUpdateDialog(
        info = sample,
        onDismissRequest = {},
        onConfirm = {},
        state = DownloadState.NOT_STARTED
    )
}

@Preview(showBackground = true)
@Composable
fun DarkUpdateDialogDownloadingPreview() {
    val sample = UpdateInfo("https://example.com/app.apk", 2, false)
    // Both size strings are given, so the text reads "6.5MB / 10.0MB" rather than "65%", and the
    // fill covers 65% of the button width.
    DarkUpdateDialog(
        info = sample,
        onDismissRequest = {},
        onConfirm = {},
        state = DownloadState.DOWNLOADING,
        progress = 0.65f,
        sizeDownloaded = "6.5MB",
        sizeTotal = "10.0MB"
    )
}

@Preview(showBackground = true)
@Composable
fun DarkUpdateDialogRtlPreview() {
    // Forces right-to-left layout around the first preview, so the start and end alignments of the
    // ✕ and the progress fill can be checked mirrored.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        DarkUpdateDialogForcePreview()
    }
}
