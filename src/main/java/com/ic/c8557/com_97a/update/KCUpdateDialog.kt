/*
 * Draws a full-screen app-update dialog whose content and button depend on the download state,
 * progress and size strings that the caller passes in. The dialog only reports user intent through
 * onConfirm and onDismissRequest and does not change state itself. The caller is expected to start
 * or continue the download in onConfirm and then recompose with a new DownloadState and progress.
 * Wi-Fi and mobile-data status are read on each composition. They decide whether the download
 * starts by itself, what the button says and whether it stays tappable. The forceUpdate flag in
 * UpdateInfo blocks both dismissal paths, the back press and the close icon.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.NetworkUtils
import com.ic.app.R

// Update dialog with download progress
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun KCUpdateDialog(
    updateInfo: UpdateInfo,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    widthFraction: Float = 0.6f,
    // Download state parameters
    downloadState: DownloadState = DownloadState.NOT_STARTED,
    progress: Float = 0f, // 0-1 range
    downloadSize: String = "", // Format: "6.5MB"
    totalSize: String = "", // Format: "10.0MB"
    style: DialogStyle = DialogStyle.RED
) {
    // Read directly on each recomposition rather than observed, so a network change shows up only
    // when something else triggers recomposition.
    val isWifi = NetworkUtils.isWifiConnected()
    // Only used to keep the button tappable while downloading, so on mobile data a tap
    // mid-download calls onConfirm again.
    val isMobileData = NetworkUtils.isMobileData()
    // Start the download automatically when on Wi-Fi
    LaunchedEffect(isWifi, downloadState) {
        // Keyed on isWifi and downloadState, so this fires once per key change. If the caller
        // leaves the state at NOT_STARTED after onConfirm, it will not fire again until Wi-Fi or
        // the state changes.
        if (isWifi && downloadState == DownloadState.NOT_STARTED) {
            onConfirm.invoke()
        }
    }
    // Style configurations
    val styleConfig = when (style) {
        // RED and BLACK share one palette. Which resources differ per style is decided separately
        // for the background and top images further down, where only RED gets the red artwork.
        DialogStyle.RED, DialogStyle.BLACK -> StyleConfig(
            listOf(Color(0xFF240100), Color(0xFF560100)),
            listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
            Color(0xFF4E241D),
            Color(0xFFFFFFFF),
            R.mipmap.dialog_img,
            R.mipmap.dialog_close
        )
        // Every style must have a branch here, because the `when` is used as an expression and
        // must be exhaustive.
        DialogStyle.BLUE -> StyleConfig(
            listOf(Color(0xFF080229), Color(0xFF080229)),
            listOf(Color(0xFF4A39AD), Color(0xFF251E5E)),
            Color(0x8A00083F),
            Color(0xFFFFFFFF),
            R.mipmap.dialog_img_blue,
            R.mipmap.dialog_close_blue
        )
    }

    // Determine size text to display
    val sizeText = when {
        // Exact sizes win over a percentage, but only when both strings are non-empty. The preview
        // values give "6.5MB / 10.0MB".
        downloadSize.isNotEmpty() && totalSize.isNotEmpty() -> "$downloadSize / $totalSize"
        // Fallback percentage is clamped, then truncated: progress 0.657 gives 65.7, shown as
        // "65%", and 1.2 gives "100%". Zero or negative progress with no sizes yields an empty
        // string, which hides every size label below.
        progress > 0f -> "${(100 * progress).coerceIn(0f, 100f).toInt()}%"
        else -> ""
    }

    // Back press dismisses the dialog unless the update is forced
    BackHandler {
        // The handler is always enabled, so back is consumed even when the update is forced. In
        // that case the press does nothing and the dialog stays.
        if (!updateInfo.forceUpdate) onDismissRequest.invoke()
    }

    // Dimmed scrim over the whole screen. Its clickable has an empty action and no ripple, so taps
    // outside the card are swallowed instead of reaching the screen below, and they do not
    // dismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .height(620.dp)
            .background(Color(0x99000000))
            .padding(bottom = 100.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {},
        contentAlignment = Alignment.Center
    ) {
        // Fixed 300dp column that stacks its children in order. Later images draw on top of the
        // card, and its empty clickable keeps taps on transparent areas from reaching the scrim.
        Box(
            modifier = Modifier
                .width(300.dp)
                .wrapContentHeight()
                .background(Color.Transparent)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {}
        ) {
            // Drawn first, so the card and the later images overlap it.
            Image(
                painter = painterResource(id = R.mipmap.kc_update_coin_line_red),
                contentDescription = "Update Top",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
            // Border and background use separate gradients from the style config, and both use the
            // same 15dp shape as the shadow so their edges line up.
            val borderBrush = Brush.verticalGradient(styleConfig.borderColors)
            // Background with gradient
            Box(
                modifier = Modifier
                    .wrapContentHeight()
                    .padding(top = 90.dp)
                    .fillMaxWidth()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = styleConfig.shadowColor,
                        spotColor = styleConfig.shadowColor
                    )
                    .background(
                        brush = Brush.verticalGradient(styleConfig.backgroundColors),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .border(
                        width = 1.dp,
                        brush = borderBrush,
                        shape = RoundedCornerShape(15.dp)
                    ),
            ) {
                // Cropped to the card width and clipped to the card's rounded corners, so the
                // artwork does not spill past the border.
                Image(
                    painter = painterResource(
                        id = if (style == DialogStyle.RED) R.mipmap.kc_update_bg_red else R.mipmap.kc_update_bg_blue
                    ),
                    contentDescription = "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(15.dp)),
                    contentScale = ContentScale.Crop
                )
                // Content
                Column(modifier = Modifier.padding(bottom = 60.dp)) {
                    // The string is resolved before the builder because stringResource is
                    // composable and can't be called inside buildAnnotatedString.
                    val newVersionText = stringResource(R.string.new_version_found)
                    Text(
                        text = buildAnnotatedString {
                            // The first-line indent needs a ParagraphStyle, which plain Text
                            // parameters can't express. The 200dp top padding below pushes this
                            // text under the background artwork.
                            withStyle(ParagraphStyle(textIndent = TextIndent(firstLine = 33.sp))) {
                                append(newVersionText)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 10.dp,
                                top = 200.dp,
                                end = 10.dp
                            )
                            .align(Alignment.CenterHorizontally),
                        color = styleConfig.textColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Download progress area - always reserve space
                    Column(
                        modifier = Modifier
                            .padding(
                                top = 15.dp,
                                bottom = 20.dp
                            )
                            .align(Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Only show size text when downloading
                        if (downloadState == DownloadState.DOWNLOADING && sizeText.isNotEmpty()) {
                            // Reached only while DOWNLOADING with a non-empty sizeText. Otherwise
                            // the surrounding column stays empty but its 15dp and 20dp padding
                            // still keeps the card height steady.
                            Text(
                                text = sizeText,
                                modifier = Modifier.padding(horizontal = 40.dp),
                                color = Color(0xFFFFF391),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                }

                // Action button - single button based on state
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp)
                        .align(Alignment.BottomCenter),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // Overlays the bottom of the card. The 60dp bottom padding on the content
                    // column leaves room for it.
                    Box(
                        modifier = Modifier
                            .width(180.dp)
                            .height(36.dp)
                            .shadow(
                                elevation = 2.dp,
                                shape = RoundedCornerShape(18.dp),
                                ambientColor = Color(0x33000000),
                                spotColor = Color(0x33000000)
                            )
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = downloadState != DownloadState.DOWNLOADING || isMobileData,
                                onClick = { onConfirm.invoke() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Base golden fill that covers the whole 180x36dp button. The progress bar
                        // below is drawn over it.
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
                        // Progress fill while downloading
                        if (downloadState == DownloadState.DOWNLOADING && progress > 0f) {
                            // Declared inside the branch, so the animation state is dropped
                            // whenever the branch is left. On re-entry it starts at the current
                            // progress with no animation.
                            val animatedProgress by animateFloatAsState(
                                targetValue = progress,
                                animationSpec = tween(durationMillis = 30),
                                label = "progress_animation"
                            )
                            // Width is a fraction of the 180dp button. For example, 0.65 gives
                            // about 117dp, anchored to the start edge so it grows left to right.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(animatedProgress)
                                    .fillMaxHeight()
                                    .background(
                                        brush = Brush.horizontalGradient(
                                            0f to Color(0xFFB47D2D),
                                            0.5f to Color(0xFFB47D2D),
                                            1f to Color(0xFFB47D2D)
                                        ),
                                        shape = RoundedCornerShape(18.dp)
                                    )
                                    .align(Alignment.CenterStart)
                            )
                        }
                        // Uses the same condition as the size label above. DOWNLOADING with empty
                        // sizeText falls to the else branch and shows "update now" text.
                        if (downloadState == DownloadState.DOWNLOADING && sizeText.isNotEmpty()) {
                            // Two stacked lines, the downloading label and then the size or
                            // percent, drawn over the progress fill.
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The dark red text must stay readable on both the base gradient
                                // and the progress fill.
                                Text(
                                    text = stringResource(R.string.downloading),
                                    color = Color(0xFF7B1801),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                // The same sizeText is also shown above the button, so during a
                                // download it appears twice.
                                Text(
                                    text = sizeText,
                                    color = Color(0xFF7B1801),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            // Besides NOT_STARTED and COMPLETED, the else arm covers DOWNLOADING
                            // without size text and any other state, all shown as "update now".
                            val buttonText = when (downloadState) {
                                // Before starting, the text follows the network: Wi-Fi shows
                                // "update now", which matches the automatic start above, and
                                // anything else asks the user to tap to download.
                                DownloadState.NOT_STARTED -> {
                                    if (isWifi) {
                                        stringResource(R.string.update_now)
                                    } else {
                                        stringResource(R.string.click_to_download)
                                    }
                                }
                                // In the COMPLETED state the button stays enabled, so a tap still
                                // calls onConfirm.
                                DownloadState.COMPLETED -> stringResource(R.string.download_completed)
                                else -> stringResource(R.string.update_now)
                            }

                            // Horizontal and vertical padding keep longer translated labels from
                            // touching the rounded ends.
                            Text(
                                text = buttonText,
                                modifier = Modifier
                                    .padding(
                                        horizontal = 30.dp,
                                        vertical = 8.dp
                                    ),
                                color = Color(0xFF7B1801),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
            // The icon is always drawn, even when the update is forced. The click handler just
            // ignores it then. The 100dp padding and the offset place it inside the card's
            // top-right corner, since the card starts 90dp down.
            Image(
                painter = painterResource(id = styleConfig.closeRes),
                contentDescription = "Close",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 100.dp)
                    .size(18.dp)
                    .offset(x = (-20).dp, y = 20.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Same forceUpdate check as the back handler, so both exits are blocked
                        // together.
                        if (!updateInfo.forceUpdate) onDismissRequest.invoke()
                    }
            )
            // size applies before padding, so the 25dp top padding shrinks the image content to
            // 135dp high within the 160dp box.
            Image(
                painter = painterResource(
                    id = if (style == DialogStyle.RED) R.mipmap.kc_update_top_red else R.mipmap.kc_update_top_blue
                ),
                contentDescription = "Update One",
                modifier = Modifier
                    .size(160.dp)
                    .padding(top = 25.dp)
                    .align(Alignment.TopCenter),
                contentScale = ContentScale.FillWidth
            )
            // Drawn last, so this image sits above the card, the close icon and the top image
            // where they overlap.
            Image(
                painter = painterResource(id = R.mipmap.kc_update_coin_red),
                contentDescription = "Update Two",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 15.dp,
                        top = 25.dp,
                        end = 15.dp
                    )
                    .wrapContentHeight(),
                contentScale = ContentScale.FillWidth
            )
        }
    }

}

/**
 * Blue palette, shown mid-download. Both size strings are set, so the labels read "6.5MB / 10.0MB"
 * instead of 65%.
 */
@Preview
@Composable
fun KCUpdateDialogBlueStylePreview() {
    // widthFraction is passed here, but the card width in the dialog is a fixed 300dp.
    KCUpdateDialog(
        updateInfo = UpdateInfo("https://example.com/app.apk", 2, false),
        onDismissRequest = {},
        onConfirm = {},
        widthFraction = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progress = 0.65f,
        downloadSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.BLUE
    )
}

/**
 * Red counterpart of the blue preview, with identical download values.
 */
@Preview
@Composable
fun KCUpdateDialogRedStylePreview() {
    // Same arguments as the blue preview except style, for a side-by-side comparison of the two
    // palettes.
    KCUpdateDialog(
        updateInfo = UpdateInfo("https://example.com/app.apk", 2, false),
        onDismissRequest = {},
        onConfirm = {},
        widthFraction = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progress = 0.65f,
        downloadSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}


/**
 * Shows the same arguments as the red style preview.
 */
@Preview
@Composable
fun KCUpdateDialogDownloadingStatePreview() {
    // Progress 0.65 shows the fill covering about 117dp of the 180dp button.
    KCUpdateDialog(
        updateInfo = UpdateInfo("https://example.com/app.apk", 2, false),
        onDismissRequest = {},
        onConfirm = {},
        widthFraction = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progress = 0.65f,
        downloadSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}

/**
 * Forced-update case: the third UpdateInfo argument is true here, so the close icon and back press
 * do nothing.
 */
@Preview
@Composable
fun KCUpdateDialogForceUpdateStatePreview() {
    // Still mid-download, so the only reachable action is the button, which is disabled unless the
    // device is on mobile data.
    KCUpdateDialog(
        updateInfo = UpdateInfo("https://example.com/app.apk", 2, true),
        onDismissRequest = {},
        onConfirm = {},
        widthFraction = 0.75f,
        downloadState = DownloadState.DOWNLOADING,
        progress = 0.65f,
        downloadSize = "6.5MB",
        totalSize = "10.0MB",
        style = DialogStyle.RED
    )
}
