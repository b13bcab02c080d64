/*
 * Shows a full-screen modal card asking the user to update. The card is sized from the screen
 * width and holds a title, an image and a button. The button reads a comma-separated list of
 * addresses from a string resource and opens one, picked at random, in whatever app handles a view
 * intent. The close icon does not call onDismissRequest; it finishes the activities tracked by
 * ActivityUtils, so the back action passed to SetBackHandler is the only path that reaches
 * onDismissRequest.
 */
package com.ic.c8557.com_97a.update

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ActivityUtils
import com.ic.app.R

@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun DnsUpdateDialog(
    onDismissRequest: () -> Unit,
    width: Float = 0.7f,
) {

    // Sizes come from screenWidthDp: with a 400dp screen and the default width of 0.7, the card is
    // 280dp wide and the image and button are each 180dp wide.
    val configuration = LocalConfiguration.current
    val mContext = LocalContext.current
    val screenWidthDp = configuration.screenWidthDp
    val dialogWidth = screenWidthDp * width

    val imageWidth = screenWidthDp * 0.45f

    SetBackHandler {
        onDismissRequest()
    }

    // Full-screen scrim; consumes clicks without dismissing
    Box(
        Modifier.fillMaxSize()
            .background(color = Color(0x99000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center,
    ) {

        // This card-sized clickable shows no indication and absorbs taps on the card, so they stop
        // here instead of reaching the scrim below.
        Box(
            Modifier.width(dialogWidth.dp)
                .wrapContentHeight()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        ) {

            // Modifier order matters: the shadow and gradient fill are drawn first, then the
            // border is stroked on the same 15dp rounded shape. Padding comes last, so the content
            // sits 25dp inside the border.
            Column(
                Modifier.fillMaxWidth()
                    .wrapContentHeight()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = Color(0xFF4E241D),
                        spotColor = Color(0xFF4E241D),
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFF240100), Color(0xFF560100))
                        ), shape = RoundedCornerShape(15.dp)
                    )
                    .border(
                        1.dp,
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFFFFF391), Color(0xFFFFDE7B))
                        ), shape = RoundedCornerShape(15.dp)
                    )
                    .padding(25.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title's own 15dp padding adds to the card's 25dp padding, so the text starts
                // 40dp from the card's edge.
                Text(
                    stringResource(R.string.dns_update_title),
                    Modifier.padding(15.dp),
                    Color(0xFFFFE47B),
                    18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // A square of imageWidth. The 16dp vertical padding shrinks the drawn image inside
                // that square.
                Image(
                    painter = painterResource(id = R.mipmap.dialog_img),
                    contentDescription = "Dialog Image",
                    Modifier
                        .size(imageWidth.dp)
                        .padding(0.dp, 16.dp),
                    contentScale = ContentScale.Fit,
                )

                Spacer(Modifier.height(16.dp))

                // Tapping opens a randomly chosen address but leaves the dialog on screen, because
                // onDismissRequest is not called here.
                Button(
                    onClick = { openOfficialUrl(mContext) },
                    modifier = Modifier.width(imageWidth.dp)
                        .height(48.dp)
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(25.dp),
                            ambientColor = Color(0x33000000),
                            spotColor = Color(0x33000000),
                        ),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                ) {
                    Text(stringResource(R.string.immediate_update))
                }
            }

            // As a sibling of the card inside the sized Box, TopEnd lines the icon up with the
            // card's top-right corner. The offset then moves the 18dp icon 18dp left and 18dp
            // down, inside the rounded edge.
            Image(
                painterResource(id = R.mipmap.dialog_close),
                contentDescription = "Close",
                modifier = Modifier.align(Alignment.TopEnd)
                    .size(18.dp)
                    .offset((-18).dp, 18.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        exitApp()
                    },
            )
        }
    }
}

/**
 * Splits the resource on commas, trims each part and drops blanks, so " a, ,b " yields [a, b].
 * When nothing remains, the function returns without launching anything.
 */
private fun openOfficialUrl(context: Context) {
    val officialUrls = context.getString(R.string.officialUrl).split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    if (officialUrls.isEmpty()) return
    // 随机选取
    val url = officialUrls.random()
    // Uri.parse does not validate its input, so each entry is used exactly as written in the
    // resource.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
}

/**
 * Exits by finishing every activity that ActivityUtils tracks, not by killing the process.
 */
private fun exitApp() {
    ActivityUtils.finishAllActivities()
}
