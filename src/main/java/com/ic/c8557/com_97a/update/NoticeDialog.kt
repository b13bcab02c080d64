/*
 * Draws a full-screen modal notice in Compose with a message and two buttons, styled by a
 * NoticeDialogStyle value. NoticeDialog first turns the style into a NoticeStyleConfig that holds
 * colors, image ids and the caller's texts, storing null texts as empty strings. The layout then
 * reads that config and falls back to string resources wherever a text is empty. The composable
 * keeps no visibility state: the close icon calls onDismissRequest, the left button calls onBack
 * and the right button calls onConfirm, and hiding the dialog is left to the caller. Three
 * previews render it with no-op callbacks.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ic.app.R

/**
 * Previews pass empty lambdas, so tapping does nothing. Since no texts are given, the
 * string-resource fallbacks are what appear.
 */
@Preview
@Composable
fun NoticeDialogPreview(){
    NoticeDialog(onDismissRequest= {},  onConfirm= {}, onBack = { },style = NoticeDialogStyle.RED)
}
/**
 * Renders the BLUE branch of the style switch with the same no-op callbacks.
 */
@Preview
@Composable
fun NoticeDialogBluePreview(){
    NoticeDialog(onDismissRequest= {},  onConfirm= {}, onBack = { },style = NoticeDialogStyle.BLUE)
}

/**
 * Passes the same arguments as the first preview: RED style and no texts.
 */
@Preview
@Composable
fun NoticeDialogForceUpdatePreview(){
    NoticeDialog(onDismissRequest= {},  onConfirm= {}, onBack = { },style = NoticeDialogStyle.RED)
}

/**
 * The dialog is stateless, so it must only be composed while the caller wants it shown. A callback
 * can fire on every tap, including repeated taps. A null or empty text parameter leads to the
 * default resource text.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun NoticeDialog(onDismissRequest: () -> Unit,
                 onConfirm:() -> Unit,
                 onBack: () ->Unit,
                 style: NoticeDialogStyle = NoticeDialogStyle.RED,
                 messageText: String? = null,
                 leftButtonText: String? = null,
                 rightButtonText: String? = null){

    // This when is an expression with no else, so every NoticeDialogStyle entry needs a branch
    // here and in the two button brushes below.
    val cfg = when(style){
        NoticeDialogStyle.RED -> {
            // The arguments are positional, so their order must match NoticeStyleConfig's
            // constructor. Null texts become empty strings here, and the Text calls below treat an
            // empty string as a request for the default resource.
            NoticeStyleConfig(
                listOf(Color(0xFF240100), Color(0xFF560100)),
                listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
                listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
                Color(0xFF4E241D),
                Color(0xFFFFE47B),
                Color(0xFFFFE47B),
                Color(0xFFFFE47B),
                R.mipmap.dialog_img,
                R.mipmap.notice,
                messageText ?: "",
                leftButtonText ?: "",
                rightButtonText ?: ""
            )
        }
        NoticeDialogStyle.BLUE -> {
            // BLUE differs from RED only in its colors and image ids; the texts are handled the
            // same way.
            NoticeStyleConfig(
                listOf(Color(0xFF080229), Color(0xFF080229)),
                listOf(Color(0xFF4A39AD), Color(0xFF251E5E)),
                listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
                Color(0x8A00083F),
                Color(0xFFFFE47B),
                Color(0xFFFFFFFF),
                Color(0xFFFFFFFF),
                R.mipmap.dialog_img_blue,
                R.mipmap.notice_blue,
                messageText ?: "",
                leftButtonText ?: "",
                rightButtonText ?: ""
            )
        }
    }

    // This scrim covers the screen. Its click handler is empty and shows no ripple, so it swallows
    // taps before they reach anything underneath. Tapping outside the card therefore does not
    // dismiss the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { },
        contentAlignment = Alignment.Center
    ) {
        // This wrapper keeps the card 10dp from each side. Its own empty, ripple-free handler
        // catches taps on the card so they are handled here rather than by the scrim.
        Box(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .background(Color.Transparent)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { }
        ) {
            // verticalGradient spreads the listed border colors evenly from top to bottom.
            val borderBrush = Brush.verticalGradient(cfg.borderColors)
            // Modifier order matters here. The shadow is drawn first, under the gradient
            // background, and the 1dp border is drawn last, on top. All three use a 15dp corner
            // radius so their edges line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = cfg.shadowColor,
                        spotColor = cfg.shadowColor
                    )
                    .background(
                        brush = Brush.verticalGradient(cfg.backgroundColors),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .border(width = 1.dp, brush = borderBrush, shape = RoundedCornerShape(15.dp))
            ) {
                // Padding comes before size, so only the 18dp icon is tappable, not its 20dp
                // margins. This icon is the only way to reach onDismissRequest.
                Image(
                    painter = painterResource(id = R.mipmap.dialog_close),
                    contentDescription = "Close",
                    modifier = Modifier
                        .padding(top = 20.dp, end = 20.dp)
                        .align(Alignment.End)
                        .size(18.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onDismissRequest() }
                )

                // When messageText was null or empty, the deposit reminder resource is shown
                // instead. For example, messageText = "" gives the resource text rather than a
                // blank line.
                Text(
                    text = if (cfg.messageText.isNotEmpty()) cfg.messageText
                    else stringResource(R.string.deposit_reminder_message),
                    modifier = Modifier
                        .padding(start = 15.dp, top = 20.dp, end = 15.dp)
                        .align(Alignment.CenterHorizontally),
                    color = Color(0xFFFFFFFF),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Both buttons have weight 1f, so they split the width left after the 10dp side
                // padding and the 2dp gap. On a card 360dp wide, each button gets (360 - 20 - 2) /
                // 2 = 169dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The transparent container and zero content padding leave the button shell
                    // invisible. Only the bordered Box inside shows, sized by its text and
                    // centered in the button.
                    Button(
                        onClick = { onBack() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                    ) {
                        // The left outline gradient is chosen per style here rather than taken
                        // from cfg.
                        val leftBorderBrush = when (style) {
                            NoticeDialogStyle.RED -> Brush.verticalGradient(
                                0f to Color(0xFFFFF391),
                                1f to Color(0xFFFFC000)
                            )
                            NoticeDialogStyle.BLUE -> Brush.verticalGradient(
                                0f to Color(0xFF0C97F6),
                                1f to Color(0xFF42339C)
                            )
                        }
                        Box(
                            modifier = Modifier.border(
                                width = 1.dp,
                                brush = leftBorderBrush,
                                shape = RoundedCornerShape(8.dp)
                            )
                        ) {
                            // When leftButtonText is null or empty, the return-to-lobby resource
                            // is shown. Its color is the only button text color that comes from
                            // cfg.
                            Text(
                                text = if (cfg.leftButtonText.isNotEmpty()) cfg.leftButtonText
                                else stringResource(R.string.return_to_lobby),
                                modifier = Modifier
                                    .wrapContentSize()
                                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                                color = cfg.lefttextColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // This button uses the same invisible shell as the left one, but the inner Box
                    // is filled instead of outlined.
                    Button(
                        onClick = { onConfirm() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                    ) {
                        // The RED fill has five stops, and each fraction is a position down the
                        // box. On a box 40dp tall, 0.3365 falls at about 13.5dp, 0.715 at 28.6dp
                        // and 0.835 at 33.4dp.
                        val rightBackgroundBrush = when (style) {
                            NoticeDialogStyle.RED -> Brush.verticalGradient(
                                0f to Color(0xFFFFFFEC),
                                0.3365f to Color(0xFFFDF09C),
                                0.715f to Color(0xFFB68030),
                                0.835f to Color(0xFFB47D2D),
                                1f to Color(0xFFF1BF45)
                            )
                            NoticeDialogStyle.BLUE -> Brush.verticalGradient(
                                0f to Color(0xF74A39AD),
                                1f to Color(0xFF251E5E)
                            )
                        }
                        Box(
                            modifier = Modifier.background(
                                brush = rightBackgroundBrush,
                                shape = RoundedCornerShape(8.dp)
                            )
                        ) {
                            // The recharge resource is used when rightButtonText is null or empty.
                            // The text color is picked inline: RED gets its own color and any
                            // other style gets white, so a newly added style would silently get
                            // white text here.
                            Text(
                                text = if (cfg.rightButtonText.isNotEmpty()) cfg.rightButtonText
                                else stringResource(R.string.recharge_now),
                                modifier = Modifier
                                    .wrapContentSize()
                                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                                color = Color(if (style == NoticeDialogStyle.RED) 0xFF7B1801 else 0xFFFFFFFF),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
