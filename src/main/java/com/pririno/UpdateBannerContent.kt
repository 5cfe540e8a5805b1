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
import com.pririno.service.SelfUpdateService
import com.pririno.service.UpdateCheckResult
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle

/**
 * Holds one update result. The title, the changelog and both button actions all read from it.
 */
private class UpdateBannerContent(private val pendingUpdate: UpdateCheckResult) {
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
                        { SelfUpdateService.setDismissedVersion(pendingUpdate.latestVersion) }
                    },
                    modifier = Modifier.weight(1f),
                    style = PixelButtonStyle.DARK_GRAY,
                    height = 42.dp,
                    imeVisible = false,
                    fontSizeSp = 13,
                    textPaddingHorizontal = 14.dp,
                    leadingIconRes = null,
                )
                // Starts the update from this result's downloadUrl. Its lambda is remembered the
                // same way.
                PixelButton(
                    text = "Обновить",
                    onClick = remember(pendingUpdate) {
                        { SelfUpdateService.launchSelfUpdate(pendingUpdate.downloadUrl) }
                    },
                    modifier = Modifier.weight(1f),
                    style = PixelButtonStyle.GREEN,
                    height = 42.dp,
                    imeVisible = false,
                    fontSizeSp = 13,
                    textPaddingHorizontal = 14.dp,
                    leadingIconRes = null,
                )
            }
        }
    }
}
