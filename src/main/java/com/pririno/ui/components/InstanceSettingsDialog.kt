/*
 * Edits a draft of an instance's name, cover, loader and game version, kept in local state. Only
 * the save button, with a non-blank name and version, hands instance.copy with those values to
 * onSave. The version list starts from a cache and is replaced once a fetch returns. The loaders
 * offered depend on the selected version, and ensureDefaultLoader runs whenever that list changes.
 * The cover gallery, export and import open as overlays above the panel. Closing the import
 * overlay can close the whole dialog without saving.
 */
package com.pririno.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.McpackService
import com.pririno.service.MinecraftVersionService
import com.pririno.service.ModLoaderService
import com.pririno.service.ResourceService
import com.pririno.ui.dialogs.McpackExportDialog
import com.pririno.ui.dialogs.McpackImportDialog
import com.pririno.ui.screens.CreateInstanceDialogVersionContent
import com.pririno.ui.screens.LoaderIcon
import com.pririno.ui.screens.ensureDefaultLoader
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Настройки сборки: название, обложка, загрузчик и версия, а также экспорт/импорт .mcpack.
 * Изменения уходят в onSave только по кнопке «Сохранить».
 */
@Composable
fun InstanceSettingsDialog(
    instance: Instance,
    onDismiss: () -> Unit,
    onSave: (Instance) -> Unit
) {
    // Keyed on instance.id, these drafts reset when another instance is shown. A changed instance
    // with the same id does not refresh them.
    val name = remember(instance.id) { mutableStateOf(instance.name) }
    val selectedVersion = remember(instance.id) { mutableStateOf(instance.gameVersion) }
    val selectedLoader = remember(instance.id) { mutableStateOf(instance.loader) }
    val coverPath = remember(instance.id) { mutableStateOf(instance.iconPath) }
    // Dropdown, filter, search and overlay flags are not keyed. They last as long as the dialog
    // stays composed.
    val isVersionDropdownOpen = remember { mutableStateOf(false) }
    val versionFilterTab = remember { mutableStateOf("Релизы") }
    val versionSearchQuery = remember { mutableStateOf("") }
    val versionListState = rememberLazyListState()
    val showCoverGallery = remember { mutableStateOf(false) }
    val showExport = remember { mutableStateOf(false) }
    val showImport = remember { mutableStateOf(false) }

    // The cached list shows at once; the effect runs once per entry into composition and swaps in
    // the full list.
    val allVersions = remember { mutableStateOf(MinecraftVersionService.getCachedVersionsFast()) }
    LaunchedEffect(Unit) { allVersions.value = MinecraftVersionService.getVersions() }
    // Not remembered, so it is recomputed on every recomposition from the current list, tab and
    // search text.
    val filteredVersionList = filterVersionList(allVersions.value, versionFilterTab.value, versionSearchQuery.value)

    // Recomputed only when the selected version changes, e.g. picking another version can shrink
    // or grow the row of loader buttons.
    val availableLoaders = remember(selectedVersion.value) {
        ModLoaderService.getSupportedLoadersForVersion(selectedVersion.value)
    }
    // Receives the loader state itself, so the selection is checked against each new list after a
    // version change.
    LaunchedEffect(availableLoaders) {
        ensureDefaultLoader(availableLoaders, selectedLoader)
    }
    // The file lookup reruns only when the draft cover path changes.
    val coverFile = remember(coverPath.value) { resolveCoverFile(coverPath.value) }
    val labelStyle = MinecraftTypography.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold)

    // Clicking the dimmed backdrop dismisses and discards every draft, the same as Cancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themed(Color(0xD90D0C0B)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // An empty click handler without indication swallows clicks on the panel, so they do not
        // reach the backdrop and close the dialog.
        PixelPanel(
            modifier = Modifier
                .width(640.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentPadding = 24.dp
        ) {
            // Scrolls the whole form when the open version list makes it taller than the window.
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text("Настройки сборки", style = MinecraftTypography.header.copy(fontSize = 24.sp))
                Spacer(Modifier.height(18.dp))

                Text("Обложка сборки:", style = labelStyle)
                Spacer(Modifier.height(8.dp))
                // Arguments are positional: file, description, then the callback. A dropped or
                // picked image changes only the draft path until saved.
                CoverDropArea(
                    coverFile,
                    instance.name,
                    { coverPath.value = it },
                    modifier = Modifier.fillMaxWidth(0.85f).widthIn(max = 520.dp)
                )
                Spacer(Modifier.height(12.dp))
                PixelButton(
                    text = "Выбрать обложку",
                    onClick = { showCoverGallery.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    style = PixelButtonStyle.GRAY,
                    height = 42.dp,
                    fontSize = 15
                )
                Spacer(Modifier.height(18.dp))

                Text("Название сборки:", style = labelStyle)
                Spacer(Modifier.height(6.dp))
                // The original name shows as placeholder text when the field is emptied; a blank
                // name disables saving.
                PixelTextField(value = name.value, onValueChange = { name.value = it }, placeholder = instance.name)
                Spacer(Modifier.height(18.dp))

                Text("Загрузчик модов:", style = labelStyle)
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each loader button has weight 1, so the row splits its width equally among
                    // however many loaders the version supports.
                    availableLoaders.forEach { loader ->
                        val loaderPath = when (loader) {
                            ModLoader.VANILLA -> "loaders/vanilla.png"
                            ModLoader.FABRIC -> "loaders/fabric.png"
                            ModLoader.FORGE -> "loaders/forge.png"
                            ModLoader.NEOFORGE -> "loaders/neoforge.png"
                        }
                        // Remembered per path, so the bitmap loads once per loader rather than on
                        // every recomposition.
                        val bitmap = remember(loaderPath) { ResourceService.loadBitmap(loaderPath) }
                        PixelButton(
                            text = loader.displayName,
                            onClick = { selectedLoader.value = loader },
                            modifier = Modifier.weight(1f),
                            style = if (loader == selectedLoader.value) PixelButtonStyle.GREEN else PixelButtonStyle.DARK_GRAY,
                            height = 44.dp,
                            fontSize = 15,
                            icon = { LoaderIcon(bitmap, loader) }
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))

                Text("Версия игры:", style = labelStyle)
                Spacer(Modifier.height(6.dp))
                // Clicking the header toggles the version list; its border turns orange while the
                // list is open.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(themed(Color(0xFF282828)))
                        .border(2.dp, if (isVersionDropdownOpen.value) Color(0xFFFFAF4A) else themed(Color(0xFF444444)))
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable { isVersionDropdownOpen.value = !isVersionDropdownOpen.value }
                        .padding(horizontal = 14.dp)
                ) {
                    // A blank draft version shows a prompt instead of "Версия: ...".
                    Text(
                        text = if (selectedVersion.value.isNotBlank()) "Версия: ${selectedVersion.value}" else "Выберите версию...",
                        style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                    )
                }
                // Opens over 200 ms and closes faster, over 160 ms.
                AnimatedVisibility(
                    visible = isVersionDropdownOpen.value,
                    enter = expandVertically(animationSpec = tween(200)) + fadeIn(animationSpec = tween(200)),
                    exit = shrinkVertically(animationSpec = tween(160)) + fadeOut(animationSpec = tween(160))
                ) {
                    // The state holders themselves are passed, so picking a version writes
                    // selectedVersion and isVersionDropdownOpen directly.
                    CreateInstanceDialogVersionContent(
                        versionFilterTab = versionFilterTab,
                        versionSearchQuery = versionSearchQuery,
                        versionListState = versionListState,
                        filteredVersionList = filteredVersionList,
                        selectedVersion = selectedVersion,
                        isVersionDropdownOpen = isVersionDropdownOpen
                    )
                }
                Spacer(Modifier.height(18.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Positional arguments are text, click handler, modifier, style and height;
                    // both buttons only raise an overlay flag.
                    PixelButton("Экспорт .mcpack", { showExport.value = true }, Modifier.weight(1f), PixelButtonStyle.BLUE, 40.dp, fontSize = 14)
                    PixelButton("Импорт .mcpack", { showImport.value = true }, Modifier.weight(1f), PixelButtonStyle.BLUE, 40.dp, fontSize = 14)
                }
                Spacer(Modifier.height(26.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel calls onDismiss directly, dropping the drafts without calling onSave.
                    PixelButton(text = "Отмена", onClick = onDismiss, style = PixelButtonStyle.GRAY, height = 44.dp, fontSize = 16)
                    Spacer(Modifier.width(12.dp))
                    // Checked both for enabled and inside onClick, so a click with a blank name or
                    // version never reaches onSave.
                    val canSave = name.value.isNotBlank() && selectedVersion.value.isNotBlank()
                    PixelButton(
                        text = "Сохранить",
                        onClick = {
                            if (canSave) {
                                // Only the name is trimmed; iconPath may stay null, and every
                                // field not listed keeps the instance's value.
                                onSave(
                                    instance.copy(
                                        name = name.value.trim(),
                                        gameVersion = selectedVersion.value,
                                        loader = selectedLoader.value,
                                        iconPath = coverPath.value
                                    )
                                )
                            }
                        },
                        enabled = canSave,
                        style = if (canSave) PixelButtonStyle.GREEN else PixelButtonStyle.DARK_GRAY,
                        height = 44.dp,
                        fontSize = 16
                    )
                }
            }
        }

        // A null draft path reaches the gallery as an empty string. Choosing a cover sets the
        // draft and closes the gallery.
        if (showCoverGallery.value) {
            CoverGalleryDialog(
                currentCoverPath = coverPath.value ?: "",
                onSelectCover = {
                    coverPath.value = it
                    showCoverGallery.value = false
                },
                onDismiss = { showCoverGallery.value = false }
            )
        }
        // Export receives the instance as passed in, not the unsaved drafts.
        if (showExport.value) {
            McpackExportDialog(instance, onDismiss = { showExport.value = false })
        }
        if (showImport.value) {
            // Импорт сам меняет сборку (обложку, файлы), поэтому после его запуска настройки
            // закрываются без сохранения, чтобы не перезаписать результат старыми значениями.
            McpackImportDialog(instance, onDismiss = {
                showImport.value = false
                if (McpackService.isImporting(instance.id)) onDismiss()
            })
        }
    }
}
