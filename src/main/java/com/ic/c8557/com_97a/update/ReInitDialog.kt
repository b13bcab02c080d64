/*
 * Shows a full-screen modal that reports a failed network request and offers a reload. Pressing
 * reload calls HostURLManager.resetTriedHosts and then init(context) on the IO dispatcher, reads
 * HostURLManager.isVerify, and reports the result through onReloadSuccess or onReloadFailed. One
 * remembered isLoading flag links the parts: it disables the button, swaps the label for a
 * spinner, hides the close icon and turns off back-press dismissal while the reload runs. Colors
 * and images come from the chosen DialogStyle, with RED and BLACK sharing one palette. The caller
 * decides when the dialog is shown and hidden; the dialog only reports through its three
 * callbacks.
 */
package com.ic.c8557.com_97a.update

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.ic.app.HostURLManager
import com.ic.app.init
import com.ic.app.R
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * widthFraction scales the screen width in dp, so the default 0.7 on a 400dp screen gives a 280dp
 * card. style only picks colors and images; layout and behavior are the same for every style.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun ReInitDialog(
    onDismissRequest:() ->Unit,
    onReloadSuccess:()->Unit,
    onReloadFailed:()->Unit,
    widthFraction: Float = 0.7f,
    style: DialogStyle = DialogStyle.RED
){
    val configuration = LocalConfiguration.current
    // The context is captured during composition and used later inside the reload coroutine for
    // init.
    val context = LocalContext.current

    // screenWidthDp is an Int in dp. On a 360dp screen the dialog is 252dp wide and imageWidth is
    // 162dp. imageWidth sizes both the illustration and the reload button.
    val screenWidth = configuration.screenWidthDp
    val dialogWidth = screenWidth * widthFraction
    val imageWidth = screenWidth * 0.45f
    // remember keeps the flag across recompositions only, so it starts as false again if the
    // dialog leaves and re-enters composition.
    var isLoading by remember { mutableStateOf(false) }
    // This scope is tied to the dialog's composition, so removing the dialog cancels an unfinished
    // reload. That cancellation is why the CancellationException branch below rethrows.
    val scope=rememberCoroutineScope()

    // The when is used as an expression with no else branch, so these branches must cover every
    // DialogStyle value.
    val styleConfig = when (style) {
        DialogStyle.RED, DialogStyle.BLACK -> {
            // 红色和黑色样式共享相同的配置
            StyleConfig(
                listOf(Color(0xFF240100), Color(0xFF560100)),
                listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
                Color(0xFF4E241D),
                Color(0xFFFFE47B),
                R.mipmap.dialog_img,
                R.mipmap.dialog_close,
            )
        }
        DialogStyle.BLUE -> {
            StyleConfig(
                listOf(Color(0xFF080229), Color(0xFF080229)),
                listOf(Color(0xFF4A39AD), Color(0xFF251E5E)),
                Color(0x8A00083F),
                Color(0xFF0C97F6),
                R.mipmap.dialog_img_blue,
                R.mipmap.dialog_close_blue,
            )
        }
    }

    // Back presses are always intercepted here. While loading they are swallowed and do nothing,
    // so the dialog cannot be dismissed mid-reload.
    BackHandler(enabled = true, onBack = {if (!isLoading) onDismissRequest()})

    // 半透明遮罩，拦截点击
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
        // The outer scrim's empty clickable stops taps from reaching content behind the dialog,
        // and tapping the scrim does not dismiss it. This fixed-width Box also anchors the close
        // icon, which sits on top of the card.
        Box(
            modifier = Modifier
                .width(dialogWidth.dp)
                .wrapContentHeight()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
        ) {
            // The shadow modifier comes before background so the shadow is drawn outside the
            // rounded card. padding comes last, so the content sits 25dp inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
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
                    .border(1.dp, Brush.verticalGradient(styleConfig.borderColors), RoundedCornerShape(15.dp))
                    .padding(25.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题
                Text(
                    text = stringResource(id = R.string.network_request_failed),
                    color = styleConfig.textColor,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(top = 15.dp, )
                )
                // 插图
                Image(
                    painter = painterResource(id = styleConfig.imageRes),
                    contentDescription = "Network Error Image",
                    modifier = Modifier
                        .size(imageWidth.dp)
                        .padding(vertical = 2.dp),
                    contentScale = ContentScale.Fit
                )

                Spacer(modifier = Modifier.height(16.dp))

                Button(
                    onClick = {
                        if(!isLoading){
                            // The flag is set before launching the coroutine, so a second tap is
                            // ignored even before the disabled state recomposes.
                            isLoading=true
                            scope.launch {
                                try {
                                    // resetTriedHosts and init run off the main thread, in that
                                    // order, so the tried-host record is cleared before init runs
                                    // again.
                                    withContext(Dispatchers.IO) {
                                        HostURLManager.resetTriedHosts()
                                        HostURLManager.init(context)
                                    }
                                    // 校验结果
                                    val isAvailable = HostURLManager.isVerify
                                    // isLoading is cleared before either callback runs. If the
                                    // caller keeps the dialog on screen after a failure, the
                                    // button and close icon are usable again.
                                    isLoading=false
                                    if (isAvailable) {
                                        onReloadSuccess()
                                    } else {
                                        onReloadFailed()
                                    }
                                }catch (e: CancellationException){
                                    // Rethrowing lets cancellation end the coroutine quietly, so
                                    // onReloadFailed is not called when the dialog is removed
                                    // mid-reload.
                                    throw e
                                }catch (e:Exception){
                                    // Any other exception from the IO block is handled the same
                                    // way as an unverified result.
                                    isLoading=false
                                    onReloadFailed()
                                }

                            }
                        }
                    },
                    modifier = Modifier
                        .width(imageWidth.dp)
                        .height(48.dp)
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(25.dp),
                            ambientColor = Color(0x33000000),
                            spotColor = Color(0x33000000)
                        ),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    enabled = !isLoading
                ) {
                    // The Button's container color is transparent, so this Box's gradient, which
                    // reuses the style's border colors, paints the 48dp button surface.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.verticalGradient(styleConfig.borderColors),
                                shape = RoundedCornerShape(25.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isLoading) {
                            // The spinner and the label use a fixed dark brown color, not the
                            // style's textColor, so the BLUE style shows the same button text
                            // color.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color( 0xFF4E241D),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = stringResource(id = R.string.reload),
                                color = Color(0xFF4E241D),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }

            // 关闭按钮（仅在非加载状态显示）
            if (!isLoading) {
                // align places the icon in the card's top-right corner. The later offset then
                // moves it 18dp left and 18dp down, into the card's 25dp padding. The icon is only
                // composed when isLoading is false, so it cannot be tapped during a reload.
                Image(
                    painter = painterResource(id = styleConfig.closeRes),
                    contentDescription = "Close",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .offset(x = (-18).dp, y = 18.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onDismissRequest() }
                        )
                )
            }
        }
    }
}
