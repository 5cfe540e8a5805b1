/*
 * Renders one catalog search result as a clickable panel with an icon, a title, an optional author
 * line, a two-line description and one action button. The caller owns all state and passes it in
 * as isInstalled, isInstalling and three callbacks. The card only derives the button's label,
 * colour, target and enabled state from those two flags. Its only state of its own is the
 * asynchronously loaded icon.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.service.ModrinthHit
import com.pririno.service.rememberAsyncImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Карточка проекта в каталоге: клик открывает подробности, кнопка ставит или удаляет проект.
 */
@Composable
fun CatalogItemMiniCard(
    hit: ModrinthHit,
    isInstalled: Boolean,
    isInstalling: Boolean,
    onSelect: () -> Unit,
    onInstall: () -> Unit,
    onDelete: () -> Unit,
) {
    // The icon may still be null. The surrounding 48dp box is drawn either way, so the row keeps
    // the same layout before and after the image arrives.
    val icon = rememberAsyncImage(hit.icon_url)
    PixelPanel(
        modifier = Modifier.fillMaxWidth(),
        panelColor = themed(Color(0xFF221F1D)),
        contentPadding = 12.dp,
        onClick = onSelect,
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).background(themed(Color(0xFF141211)))) {
                    if (icon != null) {
                        // FilterQuality.None scales the icon without smoothing, so small pixel-art
                        // icons keep hard edges at 48dp.
                        Image(
                            bitmap = icon,
                            contentDescription = hit.title,
                            modifier = Modifier.size(48.dp),
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column whatever width is left after the icon and
                // spacer, so a long title is cut with an ellipsis instead of overflowing the card.
                Column(Modifier.weight(1f)) {
                    Text(
                        hit.title,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = minecraftFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The author line is left out when the author is null, empty or whitespace
                    // only.
                    if (!hit.author.isNullOrBlank()) {
                        Text(
                            "от ${hit.author}",
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontFamily = minecraftFontFamily,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The fixed 34dp height, together with maxLines = 2, keeps the description block the
            // same height for a short, two-line or empty description, so cards in a grid row line
            // up.
            Text(
                hit.description,
                color = Color(0xFFCCCCCC),
                fontSize = 12.sp,
                fontFamily = minecraftFontFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(34.dp),
            )
            Spacer(Modifier.height(10.dp))
            // isInstalling is checked first. An installed project that is being processed shows
            // "Установка..." in the red style, and the button is disabled, so neither onDelete nor
            // onInstall can fire until the flag clears.
            PixelButton(
                text = when {
                    isInstalling -> "Установка..."
                    isInstalled -> "Удалить"
                    else -> "Установить"
                },
                onClick = if (isInstalled) onDelete else onInstall,
                modifier = Modifier.fillMaxWidth(),
                style = if (isInstalled) PixelButtonStyle.RED else PixelButtonStyle.GREEN,
                enabled = !isInstalling,
                height = 34.dp,
                fontSize = 13,
                icon = { ProjectActionIcon(isInstalled, isInstalling)() },
            )
        }
    }
}
