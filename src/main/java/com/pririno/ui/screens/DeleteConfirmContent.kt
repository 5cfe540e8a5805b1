/*
 * Shows a confirmation panel for deleting one launcher instance. It has a heading, a caption that
 * names the target, and a right-aligned row holding a cancel button and a delete button. Both
 * buttons clear the shared instanceToDelete state. Delete also removes the instance through
 * ConfigService and then copies ConfigService.config into the shared config state, so that
 * anything reading that state sees the updated data.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Instance
import com.pririno.service.ConfigService
import com.pririno.service.LauncherConfig
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography

/**
 * The panel reaches the rest of the UI only by writing the two shared state holders from its click
 * handlers; target is fixed for the panel's lifetime.
 */
internal class DeleteConfirmContent(
    private val target: Instance,
    private val instanceToDelete: MutableState<Instance?>,
    private val config: MutableState<LauncherConfig>,
) {
    @Composable
    operator fun invoke(
        panelScope: BoxScope,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Удалить сборку?",
                style = MinecraftTypography.header.copy(fontSize = 22.sp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The caption builds its text from target.name, so the named instance is always the
            // one the delete button removes.
            Text(
                text = "Сборка «" + target.name + "» будет удалена вместе со всеми файлами.",
                style = MinecraftTypography.caption.copy(
                    color = Color(0xFFDDDDDD),
                    fontSize = 15.sp,
                ),
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Arrangement.End pushes both buttons to the right edge, with cancel placed before
            // delete.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel leaves the config untouched and only clears the pending instance.
                PixelButton(
                    text = "Отмена",
                    onClick = {
                        instanceToDelete.value = null
                    },
                    style = PixelButtonStyle.GRAY,
                    height = 42.dp,
                    fontSize = 15,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The order matters: deleteInstance must run before ConfigService.config is read,
                // or the shared state would still hold the removed instance, and instanceToDelete
                // is cleared only once config has been refreshed.
                PixelButton(
                    text = "Удалить",
                    onClick = {
                        ConfigService.deleteInstance(target.id)
                        config.value = ConfigService.config
                        instanceToDelete.value = null
                    },
                    style = PixelButtonStyle.RED,
                    height = 42.dp,
                    fontSize = 15,
                )
            }
        }
    }
}
