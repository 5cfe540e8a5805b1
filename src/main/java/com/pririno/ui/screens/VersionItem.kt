/*
 * Shows one selectable version entry as a row, with its label and a details line on the left and a
 * select button on the right. The row holds no state of its own: whether it is chosen comes from
 * the caller, and a click only reports the version back through the callback.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.service.ModrinthVersion
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

@Composable
internal fun VersionItem(
    version: ModrinthVersion,
    isChosen: Boolean,
    onSelectVersion: (ModrinthVersion) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all width the button and spacer leave, so long details
        // wrap instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the display name only when version_number is null.
            val label = version.version_number ?: version.name
            Text(
                text = label,
                color = if (isChosen) themed(Color(0xFF88E042)) else Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = minecraftFontFamily,
            )
            Spacer(modifier = Modifier.height(3.dp))
            // Size of the primary file, or of the first file when none is marked primary
            val fileSize = (version.files.firstOrNull { it.primary } ?: version.files.firstOrNull())
                ?.size?.takeIf { it > 0 }
            // An empty file list, or a picked file sized zero or less, drops the suffix; a primary
            // file of size 0 does not fall back to another file.
            val sizeStr = if (fileSize != null) " • ${formatFileSize(fileSize)}" else ""
            // For example, game_versions ["1.20.1", "1.20.4"] and loaders ["fabric"] give
            // "Minecraft: 1.20.1, 1.20.4 • Загрузчики: fabric"; an empty list leaves its part
            // blank.
            val detailsText = "Minecraft: ${version.game_versions.joinToString(", ")} • " +
                "Загрузчики: ${version.loaders.joinToString(", ")}$sizeStr"
            Text(
                text = detailsText,
                color = Color(0xFFAAAAAA),
                fontSize = 12.sp,
                fontFamily = minecraftFontFamily,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Text and style follow isChosen, yet the click still reports the version when it is
        // already chosen.
        PixelButton(
            text = if (isChosen) "Выбрана" else "Выбрать",
            onClick = { onSelectVersion(version) },
            style = if (isChosen) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
            height = 36.dp,
            fontSize = 13,
        )
    }
}
