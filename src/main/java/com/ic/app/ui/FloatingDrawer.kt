/*
 * A Compose-backed view hosting a collapsible menu: a lobby icon that, when tapped, reveals two
 * text items wired to the home and wallet callbacks. One piece of state, expanded, drives what
 * Content draws. Every path that closes the menu goes through collapse, so closeCallback fires on
 * each close but never on open.
 */
package com.ic.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ic.app.R
import com.ic.app.ui.theme.LitianTheme
import com.ic.c8557.com_97a.utils.ThemeColors

/**
 * 游戏页悬浮抽屉菜单：收起时只显示大厅图标，点击展开"返回大厅"与"充值"两项，
 * 点击任一项或再次点击图标即收起（收起时回调 [closeCallback]）。
 */
class FloatingDrawer(
    context: Context,
    private val onWalletCallback: () -> Unit,
    private val onHomeCallback: () -> Unit,
    private val closeCallback: () -> Unit,
) : AbstractComposeView(context) {

    /**
     * This is Compose state, so flipping it from the click handlers recomposes Content and shows
     * or hides the two items.
     */
    private var expanded by mutableStateOf(false)

    @Composable
    override fun Content() {
        LitianTheme(dynamicColor = false) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .background(Color(ThemeColors.primary()), RoundedCornerShape(24.dp))
                    .padding(4.dp),
            ) {
                // Tapping toggles the menu. Opening sets expanded directly with no callback, while
                // closing goes through collapse so the host is told.
                Image(
                    painter = painterResource(R.mipmap.home),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).clickable { if (expanded) collapse() else expanded = true },
                )
                // The items follow the icon inside the Row, so the pill widens to the right when
                // opened.
                if (expanded) {
                    DrawerItem(stringResource(R.string.return_to_lobby), onHomeCallback)
                    DrawerItem(stringResource(R.string.recharge_now), onWalletCallback)
                }
            }
        }
    }

    @Composable
    private fun DrawerItem(text: String, onClick: () -> Unit) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier
                .clickable {
                    // Collapse runs first, so closeCallback fires before the item's own action.
                    // For example, tapping recharge calls closeCallback and then onWalletCallback.
                    collapse()
                    onClick()
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }

    private fun collapse() {
        expanded = false
        closeCallback()
    }
}
