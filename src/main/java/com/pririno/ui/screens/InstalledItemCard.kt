/*
 * Renders one row for an installed file: an icon box, a text column that takes the spare width, an
 * optional enable toggle and a delete button. The disabled state shows in three places: a dimmed
 * icon box, a grey title and a marker in the details line. The card changes nothing itself. Every
 * action goes out through the callbacks, and the caller must pass an isEnabled that matches the
 * file.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.service.InstalledEntry
import com.pririno.service.rememberAsyncImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelTrashIcon
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.util.rememberArchiveIcon
import java.io.File

/**
 * Карточка установленного файла. Иконка берётся из записи каталога, иначе из самого архива.
 * onToggle равен null для типов, которые нельзя отключить.
 */
@Composable
internal fun InstalledItemCard(
    file: File,
    entry: InstalledEntry?,
    isEnabled: Boolean,
    projectType: String,
    onClick: () -> Unit,
    onToggle: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // The test is on a blank iconUrl, not on a missing entry. An entry whose URL is empty
    // therefore still falls back to the archive's own icon.
    val icon = if (!entry?.iconUrl.isNullOrBlank()) rememberAsyncImage(entry?.iconUrl) else rememberArchiveIcon(file)
    // With ".disabled" stripped, "foo.jar.disabled" and "foo.jar" show the same name. This name is
    // the title when the entry has none, and it is also the image's content description.
    val baseName = file.name.removeSuffix(".disabled")
    PixelPanel(
        modifier = Modifier.fillMaxWidth(),
        panelColor = themed(Color(0xFF221F1D)),
        contentPadding = 10.dp,
        onClick = onClick,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The alpha comes before the background in the chain, so it dims the dark square as
            // well. When no icon has loaded, that square is all that shows.
            Box(Modifier.size(40.dp).alpha(if (isEnabled) 1f else 0.4f).background(themed(Color(0xFF141211)))) {
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = baseName,
                        modifier = Modifier.size(40.dp),
                        filterQuality = FilterQuality.None,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column only the width the icon and buttons leave over. Long
            // titles are cut with an ellipsis instead of pushing the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    entry?.title ?: baseName,
                    color = if (isEnabled) Color.White else Color.Gray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = minecraftFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops whatever is missing before joining. A disabled file with
                // version "1.2" reads "1.2 • size • отключён". An enabled file with no entry shows
                // just its size.
                Text(
                    listOfNotNull(
                        entry?.versionName,
                        formatFileSize(file.length()),
                        if (isEnabled) null else "отключён",
                    ).joinToString(" • "),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = minecraftFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (onToggle != null) {
                Spacer(Modifier.width(8.dp))
                // The label names the action a click will take, not the current state. An enabled
                // file shows a grey "Выкл", and a disabled one shows a green "Вкл".
                PixelButton(
                    text = if (isEnabled) "Выкл" else "Вкл",
                    onClick = onToggle,
                    style = if (isEnabled) PixelButtonStyle.GRAY else PixelButtonStyle.GREEN,
                    height = 32.dp,
                    fontSize = 12,
                    horizontalPadding = 10.dp,
                )
            }
            // Delete is shown for every file, whether or not the file can be toggled.
            Spacer(Modifier.width(8.dp))
            PixelButton(
                text = "Удалить",
                onClick = onDelete,
                style = PixelButtonStyle.RED,
                height = 32.dp,
                fontSize = 12,
                horizontalPadding = 10.dp,
                icon = { PixelTrashIcon(size = 14.dp) },
            )
        }
    }
}
