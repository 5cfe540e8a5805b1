/*
 * Draws one instance as a card inside a clickable panel. The loader picks an icon path, and that
 * bitmap is loaded once per path. The instance id looks up a running .mcpack import status, and
 * QuestService supplies the cover frame. The card changes no data: selecting, configuring and
 * deleting only call the callbacks the caller passed in. isSelected sets the panel colours, the
 * border, and the label and style of the select button, so the caller must pass it again whenever
 * the selection changes.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.McpackService
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelGearIcon
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelTrashIcon
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Карточка сборки: обложка в рамке сборки, название, версия и загрузчик, кнопки выбора,
 * настроек и удаления. Клик по карточке тоже выбирает сборку.
 */
@Composable
internal fun InstanceGridCard(
    instance: Instance,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onConfigure: () -> Unit,
    onDelete: () -> Unit
) {
    // The when has no else branch, so it compiles only while these four entries cover every
    // ModLoader value. A new loader therefore needs its own icon path here before the code builds.
    val loaderPath = when (instance.loader) {
        ModLoader.FABRIC -> "loaders/fabric.png"
        ModLoader.FORGE -> "loaders/forge.png"
        ModLoader.NEOFORGE -> "loaders/neoforge.png"
        ModLoader.VANILLA -> "loaders/vanilla.png"
    }
    // remember is keyed on the path, so the bitmap is read once per loader and is not loaded again
    // from resources on each recomposition. It is read again only if the instance's loader
    // changes.
    val loaderIcon = remember(loaderPath) { ResourceService.loadBitmap(loaderPath) }
    // A null result means no import is running for this instance. The value is read here on each
    // composition, and the orange status line below appears only when it is non-null.
    val importStatus = McpackService.importingStatus[instance.id]

    // onClick is onSelect, so a click anywhere on the card does the same as the select button. The
    // selected border is a fixed orange that does not pass through themed, while both panel
    // colours and the unselected border are themed.
    PixelPanel(
        modifier = Modifier.fillMaxWidth(),
        panelColor = if (isSelected) themed(Color(0xFF2E2A27)) else themed(Color(0xFF221F1D)),
        borderColor = if (isSelected) Color(0xFFFFAF4A) else themed(Color(0xFF141211)),
        contentPadding = 12.dp,
        onClick = onSelect
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The cover fills the card width, and its frame is chosen per instance by
            // QuestService.
            FramedCoverImage(
                coverPath = instance.iconPath,
                contentDescription = instance.name,
                modifier = Modifier.fillMaxWidth(),
                frameId = QuestService.getFrameForInstance(instance)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // A long name is cut to one line with an ellipsis, so it cannot push the rows below it
            // down.
            Text(
                instance.name,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = minecraftFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                LoaderIcon(loaderIcon, instance.loader)
                Spacer(modifier = Modifier.width(6.dp))
                // gameVersion and the loader's display name are joined by a bullet. For example,
                // version 1.20.1 gives "1.20.1 • " followed by the loader's name.
                Text(
                    "${instance.gameVersion} • ${instance.loader.displayName}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontFamily = minecraftFontFamily
                )
            }
            // This uses the same orange as the selected border. Its single line with an ellipsis
            // keeps a long status from growing the card by more than one line.
            if (importStatus != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(importStatus, color = Color(0xFFFFAF4A), fontSize = 12.sp, fontFamily = minecraftFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f) gives the select button all the width the two icon buttons leave
                // free. Its label and colour switch between GREEN "Выбрано" and GRAY "Выбрать".
                PixelButton(
                    text = if (isSelected) "Выбрано" else "Выбрать",
                    onClick = onSelect,
                    modifier = Modifier.weight(1f),
                    style = if (isSelected) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                    height = 34.dp,
                    fontSize = 13
                )
                // The text is empty and the button shows only an icon, so the semantics
                // contentDescription is the button's only label for accessibility services.
                PixelButton(
                    text = "",
                    onClick = onConfigure,
                    modifier = Modifier.semantics { contentDescription = "Настройки сборки" },
                    style = PixelButtonStyle.GRAY,
                    height = 34.dp,
                    horizontalPadding = 8.dp,
                    icon = { PixelGearIcon() }
                )
                // The card deletes nothing itself and only reports the press through onDelete. Any
                // confirmation is left to the caller.
                PixelButton(
                    text = "",
                    onClick = onDelete,
                    modifier = Modifier.semantics { contentDescription = "Удалить сборку" },
                    style = PixelButtonStyle.RED,
                    height = 34.dp,
                    horizontalPadding = 8.dp,
                    icon = { PixelTrashIcon() }
                )
            }
        }
    }
}
