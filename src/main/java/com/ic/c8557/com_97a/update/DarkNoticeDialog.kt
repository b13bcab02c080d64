/*
 * Draws a full-screen modal notice: a translucent backdrop, a dark rounded card with a message and
 * two side-by-side buttons, and a separate close icon below the card. The composable keeps no
 * state of its own, so the caller decides when it is shown and must stop composing it when a
 * callback asks it to. Taps reach the caller through three callbacks, and each visible text falls
 * back to a string resource when no usable text is passed in. Three previews render it with
 * default texts, with custom texts, and in right-to-left layout.
 */
package com.ic.c8557.com_97a.update

import android.annotation.SuppressLint

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ic.app.R

/**
 * Two controls call onDismissRequest: the top corner glyph and the bottom image. The left button
 * calls onBack and the right one calls onConfirm. Every clickable passes indication = null, so
 * taps give no ripple, and each remembers its own interaction source.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun DarkNoticeDialog(
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    message: String? = null,
    returnText: String? = null,
    rechargeText: String? = null
) {
    val accentColor = Color(0xFFE7D37A)

    // Stops are fractions of the card height; the top 2.4% stays solid at the first color, then it
    // blends through the middle stop to the last color at the bottom edge.
    val contentBgBrush = Brush.verticalGradient(
        0.024f to Color(0xFF000000),
        0.2885f to Color(0xFF1B1B1B),
        1.0f to Color(0xFF212121)
    )

    val rechargeBgBrush = Brush.verticalGradient(
        0.0f to Color(0xFFFFFFEC),
        0.3365f to Color(0xFFFDF09C),
        0.7150f to Color(0xFFB68030),
        0.8350f to Color(0xFFB47D2D),
        1.0f to Color(0xFFF1BF45)
    )

    // The alpha byte 0x99 makes this a partly transparent black, so the screen beneath stays
    // faintly visible around the card.
    val contentBgColor = Color(0x99000000)
    val dialogShape = RectangleShape

    // The backdrop fills the whole screen and centres the card. Its click handler does nothing, so
    // taps outside the card neither dismiss the dialog nor reach content behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(contentBgColor, dialogShape)
            // Swallows clicks on the dimmed backdrop without dismissing
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 10dp horizontal padding sets the card's side margins, because the card itself fills
        // the remaining width.
        Column(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Modifier order matters here: with a nonzero elevation, shadow also clips the content
            // to the 15dp corners, the gradient is painted inside that shape, and the border is
            // drawn over the gradient's edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = Color(0xFF000000),
                        spotColor = Color(0xFF000000)
                    )
                    .background(contentBgBrush, RoundedCornerShape(15.dp))
                    .border(1.dp, SolidColor(accentColor), RoundedCornerShape(15.dp))
            ) {
                // Align End puts this close glyph at the trailing corner, which is top-right in
                // left-to-right layout and top-left in right-to-left layout.
                Text(
                    text = "\u2715",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White,
                    modifier = Modifier
                        .padding(top = 20.dp, end = 20.dp)
                        .align(Alignment.End)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onDismissRequest() }
                )
                // A null or empty message uses the resource string; a blank string such as " " is
                // still shown as given.
                Text(
                    modifier = Modifier
                        .padding(start = 15.dp, top = 20.dp, end = 15.dp)
                        .align(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    text = message?.takeIf { it.isNotEmpty() }
                        ?: stringResource(R.string.deposit_reminder_message)
                )
                // Each cell takes weight 1f, so the cells split the row equally after the 2dp gap.
                // For example, 320dp of inner width gives each cell (320 − 2) / 2 = 159dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The click is attached to the whole half-width cell, so a tap beside the
                    // outlined label still calls onBack.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onBack() },
                        contentAlignment = Alignment.Center
                    ) {
                        // This box wraps only the label, so the 8dp outline hugs the text rather
                        // than the full cell.
                        Box(
                            modifier = Modifier
                                .border(1.dp, SolidColor(accentColor), RoundedCornerShape(8.dp))
                        ) {
                            Text(
                                modifier = Modifier
                                    .wrapContentSize()
                                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                                color = accentColor,
                                text = returnText?.takeIf { it.isNotEmpty() }
                                    ?: stringResource(R.string.return_to_lobby),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                    // As with the left cell, the whole half-width area calls onConfirm, not just
                    // the gold label.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onConfirm() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The clip keeps the label's drawing inside the 8dp corners, and the
                        // background paints the gold gradient in that same shape.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(rechargeBgBrush, RoundedCornerShape(8.dp))
                        ) {
                            // The same fallback rule applies here: null or empty text uses the
                            // recharge resource string.
                            Text(
                                modifier = Modifier
                                    .wrapContentSize()
                                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                                color = Color(0xFF7B1801),
                                text = rechargeText?.takeIf { it.isNotEmpty() }
                                    ?: stringResource(R.string.recharge_now),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
            // The spacer places the round close image 16dp below the card, outside the card's
            // border and shadow.
            Spacer(modifier = Modifier.height(16.dp))
            // This image is the second dismissal control. It is a fixed 36dp, whatever the card's
            // width.
            Image(
                painter = painterResource(id = R.mipmap.black_btm_close),
                contentDescription = "Close",
                modifier = Modifier
                    .size(36.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onDismissRequest() }
            )
        }
    }
}

/**
 * With no texts supplied, all three labels come from string resources.
 */
@Preview(showBackground = true)
@Composable
fun DarkNoticeDialogDefaultPreview() {
    DarkNoticeDialog(
        onDismissRequest = {},
        onConfirm = {},
        onBack = {}
    )
}

/**
 * Passing non-empty strings bypasses every resource fallback, which shows how long custom text
 * wraps and centres.
 */
@Preview(showBackground = true)
@Composable
fun DarkNoticeDialogCustomPreview() {
    DarkNoticeDialog(
        onDismissRequest = {},
        onConfirm = {},
        onBack = {},
        message = "You can make deposits directly without returning to the lobby! " +
            "Refresh the page to check if the funds have arrived.",
        returnText = "Return to Lobby",
        rechargeText = "Recharge Now"
    )
}

@Preview(showBackground = true)
@Composable
fun DarkNoticeDialogRtlPreview() {
    // In right-to-left layout the Row places the return button on the right and the recharge
    // button on the left, and the top close glyph moves to the left corner.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        DarkNoticeDialog(
            onDismissRequest = {},
            onConfirm = {},
            onBack = {}
        )
    }
}
