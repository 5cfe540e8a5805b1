/*
 * Shows a full-screen modal that lists every instance from the shared configuration as a card in
 * an adaptive grid and lets the user pick one. A dimmed backdrop closes the modal on any click
 * outside the central panel, and the panel swallows its own clicks so they never reach the
 * backdrop. Clicking a card, or the button on it, runs the same three steps in order:
 * ConfigService.selectInstance, the onSelectInstance callback, then onClose. The highlighted card
 * comes from comparing each id with selectedInstanceId, not from the configuration, so a null id
 * highlights nothing. Each card caches its cover file and loader bitmap with remember, keyed on
 * their paths.
 */
package com.pririno.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import java.io.File

// ===========================================================================
// Модальное окно выбора сборки.
// Рендерит сетку всех доступных сборок. По клику на сборку делает её активной,
// вызывает onSelectInstance и закрывает окно.
// ===========================================================================

@Composable
fun InstancePickerModal(
        selectedInstanceId: String?,
        onSelectInstance: (Instance) -> Unit,
        onClose: () -> Unit
) {
    // The list is read from the shared configuration on each composition of the modal, and it is
    // neither copied nor sorted here, so the grid shows instances in configuration order.
    val instances = ConfigService.config.instances

    // The backdrop fills the screen and its clickable uses indication = null, so a click anywhere
    // outside the panel calls onClose without a ripple.
    Box(
            modifier =
                    Modifier.fillMaxSize()
                            .background(themed(Color(0xFF141211)))
                            .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onClose
                            ),
            contentAlignment = Alignment.Center
    ) {
        // The panel is 820dp wide and 82% of the screen height. Its clickable with an empty
        // onClick consumes clicks inside the panel; without it a click on empty panel space would
        // fall through to the backdrop and close the modal.
        PixelPanel(
                modifier =
                        Modifier.width(820.dp).fillMaxHeight(0.82f).clickable(
                                interactionSource =
                                        remember {
                                            // Each clickable remembers its own interaction source,
                                            // so the backdrop and the panel never share press
                                            // state.
                                            MutableInteractionSource()
                                        },
                                indication = null,
                                onClick = {}
                        ),
                contentPadding = 20.dp
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Шапка.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                            "Выбор сборки",
                            color = Color.White,
                            style =
                                    MinecraftTypography.header.copy(
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold
                                    )
                    )
                    // The weighted spacer takes all free width and pushes the close button to the
                    // right edge of the header.
                    Spacer(modifier = Modifier.weight(1f))
                    PixelButton(
                            text = "X",
                            onClick = onClose,
                            style = PixelButtonStyle.GRAY,
                            height = 36.dp,
                            fontSize = 16
                    )
                }
                // The header and the spacer keep their natural height, and whichever branch
                // follows gets the rest of the column through weight(1f).
                Spacer(modifier = Modifier.height(16.dp))

                // With no instances the message box takes the same weighted space the grid would,
                // so the panel keeps its size and the text sits centred in it.
                if (instances.isEmpty()) {
                    Box(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center
                    ) {
                        Text(
                                "Нет доступных сборок",
                                color = Color.Gray,
                                style = MinecraftTypography.body.copy(fontSize = 16.sp)
                        )
                    }
                } else {
                    // Adaptive(220.dp) fits as many columns of at least 220dp as the width allows.
                    // At the panel's 820dp, less its padding, three columns plus two 14dp gaps
                    // need 688dp and fit, but four need 922dp and do not, so three columns share
                    // the extra width.
                    LazyVerticalGrid(
                            columns = GridCells.Adaptive(220.dp),
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Keying items by id keeps each card's remembered icon and bitmap attached
                        // to its instance if the list changes order. Two instances with the same
                        // id would break the grid, because lazy layouts reject duplicate keys.
                        items(instances, key = { it.id }) { inst ->
                            val isSelect = inst.id == selectedInstanceId
                            
                            // The cover file is chosen in three cases. A null or blank path gives
                            // the bundled blank painting. An absolute path to an existing file is
                            // used as is. Anything else, such as a relative path or an absolute
                            // path that is missing, is handed to ResourceService. The result is
                            // cached per iconPath, so a file created later is only noticed once
                            // the path changes.
                            val iconFile = remember(inst.iconPath) {
                                if (inst.iconPath.isNullOrBlank()) {
                                    ResourceService.getFile("textures/blank_painting.png")
                                } else {
                                    val custom = File(inst.iconPath)
                                    if (custom.isAbsolute && custom.exists()) {
                                        custom
                                    } else {
                                        ResourceService.getFile(inst.iconPath)
                                    }
                                }
                            }
                            
                            // This when is used as an expression, so it must cover every ModLoader
                            // value. A new loader constant will not compile until it gets a branch
                            // here.
                            val loaderPath = when (inst.loader) {
                                ModLoader.FABRIC -> "loaders/fabric.png"
                                ModLoader.FORGE -> "loaders/forge.png"
                                ModLoader.NEOFORGE -> "loaders/neoforge.png"
                                ModLoader.VANILLA -> "loaders/vanilla.png"
                            }
                            // The bitmap is loaded once per path, and a null result is allowed:
                            // the row below then simply leaves out the icon.
                            val loaderIcon = remember(loaderPath) {
                                ResourceService.loadBitmap(loaderPath)
                            }

                            // The whole card is clickable, and the selected card gets a lighter
                            // background than the rest.
                            PixelPanel(
                                    modifier =
                                            Modifier.fillMaxWidth().clickable {
                                                // The selection is stored in the configuration
                                                // before the caller is told and before the modal
                                                // closes. The button below repeats exactly this
                                                // order.
                                                ConfigService.selectInstance(inst.id)
                                                onSelectInstance(inst)
                                                onClose()
                                            },
                                    panelColor =
                                            if (isSelect) themed(Color(0xFF2E2A27))
                                            else themed(Color(0xFF221F1D)),
                                    contentPadding = 12.dp
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    // The frame id is looked up on every recomposition of the
                                    // card, unlike the icon and loader bitmap, which are
                                    // remembered.
                                    val frameId = QuestService.getFrameForInstance(inst)
                                    FramedCoverImage(
                                            coverFile = iconFile,
                                            contentDescription = inst.name,
                                            modifier = Modifier.fillMaxWidth(),
                                            frameId = frameId
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // maxLines = 1 keeps every card's name on one line, so cards
                                    // in a row stay the same height.
                                    Text(
                                            inst.name,
                                            color = Color.White,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = minecraftFontFamily,
                                            maxLines = 1
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // When the bitmap is null, both the icon and its 6dp
                                        // spacer are skipped, so the version text starts at the
                                        // left edge.
                                        loaderIcon?.let { img ->
                                            Image(
                                                    bitmap = img,
                                                    contentDescription = inst.loader.displayName,
                                                    modifier = Modifier.size(14.dp)
                                            )
                                            Spacer(modifier = Modifier.width(6.dp))
                                        }
                                        // The game version and the loader's display name are
                                        // joined with a bullet separator.
                                        Text(
                                                "${inst.gameVersion} • ${inst.loader.displayName}",
                                                color = Color.Gray,
                                                fontSize = 12.sp,
                                                fontFamily = minecraftFontFamily
                                        )
                                    }
                                    Spacer(modifier = Modifier.height(10.dp))
                                    // The label and colour show whether this card is the current
                                    // selection. Even on the selected card the button stays active
                                    // and runs the select, notify and close sequence again.
                                    PixelButton(
                                            text = if (isSelect) "Выбрано" else "Выбрать",
                                            onClick = {
                                                ConfigService.selectInstance(inst.id)
                                                onSelectInstance(inst)
                                                onClose()
                                            },
                                            style =
                                                    if (isSelect) PixelButtonStyle.GREEN
                                                    else PixelButtonStyle.GRAY,
                                            height = 34.dp,
                                            fontSize = 13
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
