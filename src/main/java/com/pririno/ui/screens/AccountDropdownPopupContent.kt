/*
 * Renders the body of an account picker popup: one clickable row per account, then a full-width
 * button. The class is built with the account list, the id of the selected account and two
 * callbacks, and its invoke function is called as a composable to draw them. Clicking a row passes
 * that Account to onSelectAccount, and the button calls onAddNewAccount. Selection is not stored
 * here: the highlight and check mark come only from comparing each id with selectedAccountId, so
 * the caller must recompose with a new id for a change to show.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.ui.components.AccountAvatar
import com.pririno.ui.components.ElyByLogo
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.themed

/**
 * Holds only constructor values; the only state it draws on is each row's hover flag, which lives
 * in composition.
 */
class AccountDropdownPopupContent(
    private val accounts: List<Account>,
    private val onAddNewAccount: () -> Unit,
    private val selectedAccountId: String,
    private val onSelectAccount: (Account) -> Unit
) {
    @Composable
    operator fun invoke(panelScope: BoxScope) {
        Column {
            accounts.forEach { acc ->
                val isSelected = acc.id == selectedAccountId
                // Every type other than ELY_BY gets the offline label and no logo.
                val isAccElyBy = acc.type == AccountType.ELY_BY
                // Each row keeps its own interaction source across recompositions, so hover is
                // tracked per row.
                val itemInteraction = remember { MutableInteractionSource() }
                val hoveredItem by itemInteraction.collectIsHoveredAsState()

                val selectedBackground = themed(Color(0xFF2E2926))
                val hoverBackground = themed(Color(0xFF262220))

                // Because clickable comes before background and padding, the whole padded row
                // reacts to clicks. With indication set to null there is no ripple, so the
                // background is the only feedback. Selection beats hover, so a hovered selected
                // row keeps selectedBackground.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(interactionSource = itemInteraction, indication = null) {
                            onSelectAccount(acc)
                        }
                        .background(if (isSelected) selectedBackground else if (hoveredItem) hoverBackground else Color.Transparent)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    AccountAvatar(account = acc, size = 30.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    // The weight takes the leftover width, which pushes the check icon to the
                    // row's right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = acc.username, style = MinecraftTypography.subHeader.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = if (isAccElyBy) "Ely.by" else "Офлайн",
                                style = MinecraftTypography.caption.copy(
                                    color = Color(0xFFAAAAAA),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            if (isAccElyBy) {
                                Spacer(modifier = Modifier.width(6.dp))
                                ElyByLogo(size = 14.dp)
                            }
                        }
                    }
                    if (isSelected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFFFFAF4A)
                        )
                    }
                }
                // This spacer also follows the last row.
                Spacer(modifier = Modifier.height(4.dp))
            }

            // Added to the last row's 4 dp spacer, this gives a 10 dp gap above the button.
            Spacer(modifier = Modifier.height(6.dp))

            // The click goes straight to onAddNewAccount with no arguments, so what it opens is up
            // to the caller.
            PixelButton(
                text = "Управление аккаунтами",
                onClick = onAddNewAccount,
                modifier = Modifier.fillMaxWidth(),
                style = PixelButtonStyle.AMBER,
                height = 42.dp,
                fontSize = 15
            )
        }
    }
}
