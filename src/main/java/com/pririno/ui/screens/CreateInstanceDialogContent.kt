/*
 * Renders the body of a dialog that collects a cover, a name, a mod loader and a game version,
 * then builds an Instance from them. Every input lives in a MutableState owned by the caller: this
 * composable reads it to draw and writes it from click and text callbacks, so the caller sees each
 * change and can act on flags such as showCoverGallery. The list of offered loaders depends on the
 * chosen version and is recomputed when that version changes. The version list is drawn by
 * CreateInstanceDialogVersionContent, which gets the same state holders. Pressing create only
 * builds the Instance and passes it to onCreate.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ModLoaderService
import com.pririno.service.MojangVersion
import com.pririno.service.ResourceService
import com.pririno.ui.components.CoverDropArea
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import java.io.File
import java.util.UUID

/**
 * selectedCoverFile is a plain value used only for the preview, while selectedCoverPath is what
 * ends up in the Instance. filteredVersionList is shown as given: versionFilterTab and
 * versionSearchQuery are not applied here, only passed on.
 */
@Composable
fun BoxScope.CreateInstanceDialogContent(
    scrollState: ScrollState,
    selectedCoverFile: File?,
    selectedCoverPath: MutableState<String?>,
    showCoverGallery: MutableState<Boolean>,
    name: MutableState<String>,
    selectedVersion: MutableState<String>,
    selectedLoader: MutableState<ModLoader>,
    isVersionDropdownOpen: MutableState<Boolean>,
    versionFilterTab: MutableState<String>,
    versionSearchQuery: MutableState<String>,
    versionListState: LazyListState,
    filteredVersionList: List<MojangVersion>,
    onDismiss: () -> Unit,
    onCreate: (Instance) -> Unit
) {
    // Keyed on the version string, so the lookup runs again only when the version changes, not on
    // every recomposition such as each keystroke in the name field.
    val availableLoaders = remember(selectedVersion.value) {
        ModLoaderService.getSupportedLoadersForVersion(selectedVersion.value)
    }
    
    // Keys are compared with equals, so the effect runs on first composition and again only when a
    // version change yields a different list. It runs after composition, so until it changes
    // selectedLoader, a loader missing from the new list leaves no button highlighted.
    LaunchedEffect(availableLoaders) {
        ensureDefaultLoader(availableLoaders, selectedLoader)
    }

    // The caller owns scrollState, so the scroll position survives recomposition; opening the
    // version list makes the column taller and it scrolls.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Создать новую сборку", style = MinecraftTypography.header.copy(fontSize = 24.sp))
        Spacer(modifier = Modifier.height(18.dp))

        Text("Обложка сборки:", style = MinecraftTypography.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(8.dp))

        // The callback only writes selectedCoverPath; the preview changes only when the caller
        // passes a different selectedCoverFile.
        CoverDropArea(
            selectedCoverFile,
            "Cover",
            { selectedCoverPath.value = it },
            modifier = Modifier.fillMaxWidth(0.85f).widthIn(max = 520.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Only raises the flag; the gallery itself is shown by whoever reads showCoverGallery.
        PixelButton(
            text = "Выбрать обложку",
            onClick = { showCoverGallery.value = true },
            modifier = Modifier.fillMaxWidth(),
            style = PixelButtonStyle.GRAY,
            height = 42.dp,
            fontSize = 15
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text("Название сборки:", style = MinecraftTypography.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(6.dp))
        // Kept exactly as typed; trimming happens only when the Instance is built.
        PixelTextField(
            value = name.value,
            onValueChange = { name.value = it },
            placeholder = "Например: Моя сборка"
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text("Загрузчик модов:", style = MinecraftTypography.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(8.dp))
        // Each button has weight 1f, so the buttons share the width equally: with three loaders
        // each gets a third of the row minus the two 8dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            availableLoaders.forEach { loader ->
                val isLoaderSel = loader == selectedLoader.value
                // A when expression with no else branch must cover every ModLoader value, so
                // adding a new loader breaks compilation here until it gets an image path.
                val loaderPath = when (loader) {
                    ModLoader.VANILLA -> "loaders/vanilla.png"
                    ModLoader.FABRIC -> "loaders/fabric.png"
                    ModLoader.FORGE -> "loaders/forge.png"
                    ModLoader.NEOFORGE -> "loaders/neoforge.png"
                }
                // Keyed on the path, so if the list changes and a different loader takes this
                // position, its image is loaded again instead of reusing the old one.
                val bitmap = remember(loaderPath) { ResourceService.loadBitmap(loaderPath) }
                // Turns the enum name into a label, e.g. "NEOFORGE" -> "neoforge" -> "Neoforge"
                // and "FABRIC" -> "Fabric".
                val loaderLabel = loader.name.lowercase().replaceFirstChar { it.uppercase() }
                PixelButton(
                    text = loaderLabel,
                    onClick = { selectedLoader.value = loader },
                    modifier = Modifier.weight(1f),
                    style = if (isLoaderSel) PixelButtonStyle.GREEN else PixelButtonStyle.DARK_GRAY,
                    height = 44.dp,
                    fontSize = 15,
                    icon = { LoaderIcon(bitmap, loader) }
                )
            }
        }
        Spacer(modifier = Modifier.height(18.dp))

        Text("Версия игры:", style = MinecraftTypography.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(6.dp))
        // The whole header row toggles the list; its border turns orange and the arrow turns 180
        // degrees while the list is open.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(themed(Color(0xFF282828)))
                .border(2.dp, if (isVersionDropdownOpen.value) Color(0xFFFFAF4A) else themed(Color(0xFF444444)))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { isVersionDropdownOpen.value = !isVersionDropdownOpen.value }
                .padding(horizontal = 14.dp)
        ) {
            // isNotBlank treats a version of only spaces as empty, so it shows the gray
            // placeholder, just as the create check below does.
            val text = if (selectedVersion.value.isNotBlank()) "Версия: ${selectedVersion.value}" else "Выберите версию..."
            Text(
                text = text,
                style = TextStyle(color = if (selectedVersion.value.isNotBlank()) Color.White else Color(0xFFAAAAAA), fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = "Expand",
                tint = Color.White,
                modifier = Modifier.size(28.dp).rotate(if (isVersionDropdownOpen.value) 180f else 0f)
            )
        }

        // Opening takes 200 ms and closing 160 ms, and each combines a height change with a fade.
        AnimatedVisibility(
            visible = isVersionDropdownOpen.value,
            enter = expandVertically(animationSpec = tween(200)) + fadeIn(animationSpec = tween(200)),
            exit = shrinkVertically(animationSpec = tween(160)) + fadeOut(animationSpec = tween(160))
        ) {
            // Gets the same state holders as this screen, so any change it makes to the version or
            // the open flag shows up here on the next recomposition.
            CreateInstanceDialogVersionContent(
                versionFilterTab = versionFilterTab,
                versionSearchQuery = versionSearchQuery,
                versionListState = versionListState,
                filteredVersionList = filteredVersionList,
                selectedVersion = selectedVersion,
                isVersionDropdownOpen = isVersionDropdownOpen
            )
        }

        Spacer(modifier = Modifier.height(26.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            PixelButton(
                text = "Отмена",
                onClick = onDismiss,
                style = PixelButtonStyle.GRAY,
                height = 44.dp,
                fontSize = 16
            )
            Spacer(modifier = Modifier.width(12.dp))
            
            // Both name and version must have a non-blank character: a name of "   " keeps the
            // button disabled and dark gray.
            val canCreate = name.value.isNotBlank() && selectedVersion.value.isNotBlank()
            PixelButton(
                text = "Создать",
                onClick = {
                    if (canCreate) {
                        // A new random id is made on each click, so each Instance passed to
                        // onCreate has its own id.
                        val instanceId = UUID.randomUUID().toString()
                        // The name is trimmed, so "  Pack " is stored as "Pack". The version is
                        // passed unchanged, and iconPath is null when no cover was picked.
                        val instance = Instance(
                            id = instanceId,
                            name = name.value.trim(),
                            gameVersion = selectedVersion.value,
                            loader = selectedLoader.value,
                            iconPath = selectedCoverPath.value
                        )
                        // Only hands the Instance to the caller; this code does not close the
                        // dialog or clear the fields.
                        onCreate(instance)
                    }
                },
                enabled = canCreate,
                style = if (canCreate) PixelButtonStyle.BLUE else PixelButtonStyle.DARK_GRAY,
                height = 44.dp,
                fontSize = 16
            )
        }
    }
}
