/*
 * Shows a fixed-width confirmation panel asking whether to delete the given account. Both buttons
 * act only through the passed-in states and ConfigService. Cancel just sets accountToDelete to
 * null. Delete removes the account by id, copies ConfigService.config into the config state, and
 * then clears accountToDelete.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pririno.model.Account
import com.pririno.service.ConfigService
import com.pririno.service.LauncherConfig
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.themed

/**
 * acc supplies the shown username and the id to delete; both buttons write null to
 * accountToDelete, and only the delete button writes config.
 */
@Composable
internal fun AnimatedVisibilityScope.DeleteAccountPanel(
    acc: Account,
    accountToDelete: MutableState<Account?>,
    config: MutableState<LauncherConfig>
) {
    // remember keeps one interaction source across recompositions for the no-op click handler
    // below.
    val interaction = remember { MutableInteractionSource() }
    PixelPanel(
        // Empty click handler without indication consumes clicks on the panel itself
        modifier = Modifier.width(460.dp).clickable(interactionSource = interaction, indication = null) {},
        panelColor = Color(0xFF48423E).themed(), borderColor = Color(0xFF48423E).themed(), contentPadding = 24.dp
    ) {
        // Top and Start alignment left-align the header, prompt and button row.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Удаление аккаунта", style = MinecraftTypography.header)
            Spacer(Modifier.height(14.dp))
            // The username is placed between quotation marks in the prompt.
            Text("Удалить аккаунт \"${acc.username}\"?", style = MinecraftTypography.subHeader)
            Spacer(Modifier.height(24.dp))
            // Arrangement.End pushes both buttons to the right edge, with cancel placed left of
            // delete.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                PixelButton(
                    text = "Отмена",
                    onClick = { accountToDelete.value = null }, style = PixelButtonStyle.GRAY, height = 42.dp, fontSize = 15
                )
                Spacer(Modifier.width(10.dp))
                // The order matters: deleting first means the config that is read next already
                // lacks the account, and assigning config.value hands the updated config to
                // anything that reads this state.
                PixelButton(
                    text = "Удалить",
                    onClick = {
                        ConfigService.deleteAccount(acc.id)
                        config.value = ConfigService.config
                        accountToDelete.value = null
                    },
                    style = PixelButtonStyle.RED,
                    height = 42.dp,
                    fontSize = 15
                )
            }
        }
    }
}
