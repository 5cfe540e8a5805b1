package com.pririno

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.UpdateCheckResult
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle

/**
 * Holds one update result. The title, the changelog and both button actions all read from it.
 */
private class UpdateDialogContent(
    private val pendingUpdate: UpdateCheckResult,
    private val isInstalling: Boolean,
    private val onInstall: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Declared on BoxScope, so it can only be called from inside a Box.
     */
    @Composable
    fun BoxScope.Content() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Доступно обновление ${pendingUpdate.latestVersion}",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            // A blank changelog leaves out the text entirely rather than adding an empty gap to
            // the spaced column.
            if (pendingUpdate.changelog.isNotBlank()) {
                Text(
                    text = pendingUpdate.changelog,
                    color = Color(0xFFCCCCCC),
                    fontSize = 13.sp,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each click lambda is remembered per pendingUpdate, so the button gets the same
                // instance across recompositions and a new one when the update changes. Both
                // buttons take weight 1f and split the row width equally.
                PixelButton(
                    text = "Позже",
                    onClick = remember(pendingUpdate) {
                        { onDismiss() }
                    },
                    modifier = Modifier.weight(1f),
                    style = PixelButtonStyle.DARK_GRAY,
                    height = 42.dp,
                    fontSize = 13,
                    horizontalPadding = 14.dp,
                )
                // Starts the update; disabled while the updater is being launched. Its lambda is
                // remembered the same way.
                PixelButton(
                    text = "Обновить",
                    onClick = remember(pendingUpdate) {
                        { onInstall() }
                    },
                    modifier = Modifier.weight(1f),
                    style = PixelButtonStyle.GREEN,
                    height = 42.dp,
                    enabled = !isInstalling,
                    fontSize = 13,
                    horizontalPadding = 14.dp,
                )
            }
        }
    }
}

/**
 * The update prompt shown over every screen: "Позже" hides this version, "Обновить" installs it.
 */
@Composable
internal fun BoxScope.UpdateDialog(
    result: UpdateCheckResult,
    isInstalling: Boolean,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    with(UpdateDialogContent(result, isInstalling, onInstall, onDismiss)) { Content() }
}
