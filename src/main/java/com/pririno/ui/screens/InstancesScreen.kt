/*
 * Runs the instances screen from a state copy of ConfigService.config, because the grid redraws
 * only when that copy is replaced. Every path that changes the config re-copies it afterwards:
 * creating an instance, ending a background install session, and a change in the number of running
 * imports. Each overlay has one state value: showCreate for the create dialog, a non-null
 * instanceToDelete or instanceToConfigure for the other dialogs, and ModpackService.activeSession
 * for the install modal. The create form's fields live at this level and are reset when the dialog
 * opens. The version list starts from the cache, and the fresh list replaces it once it arrives.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import com.pririno.service.McpackService
import com.pririno.service.MinecraftVersionService
import com.pririno.service.ModpackInstallSession
import com.pririno.service.ModpackService
import com.pririno.ui.components.CoverGalleryDialog
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelHomeIcon
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.filterVersionList
import com.pririno.ui.components.resolveCoverFile
import com.pririno.ui.components.scrollToBottomAfterDelay
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.themed

/**
 * Экран «Сборки»: сетка карточек, создание, настройки и удаление сборок, окно установки модпака.
 * ConfigService.config не является состоянием Compose, поэтому экран держит его копию и обновляет
 * её после каждого изменения.
 */
@Composable
fun InstancesScreen(onBack: () -> Unit) {
    // This holds a snapshot and not a live view. Any ConfigService change that is not followed by
    // reassigning this value leaves the grid and the dialogs showing stale instances.
    val config = remember { mutableStateOf(ConfigService.config) }
    // A non-null value shows the settings overlay for that instance, and null hides it.
    val instanceToConfigure = remember { mutableStateOf<Instance?>(null) }
    // A non-null value shows the delete confirmation for that instance, and null hides it.
    val instanceToDelete = remember { mutableStateOf<Instance?>(null) }
    val showCreate = remember { mutableStateOf(false) }

    // This scroll state belongs to the create dialog's content. It is created here so the dropdown
    // effect below can scroll the same state.
    val scrollState = rememberScrollState()
    // These form fields outlive the dialog, so their values stay when the dialog is hidden. The
    // "Создать сборку" button resets them before showing it again.
    val name = remember { mutableStateOf("") }
    val selectedVersion = remember { mutableStateOf("") }
    val selectedLoader = remember { mutableStateOf(ModLoader.VANILLA) }
    val isVersionDropdownOpen = remember { mutableStateOf(false) }
    // The filter tab is not among the fields the create button resets, so the chosen tab carries
    // over between openings.
    val versionFilterTab = remember { mutableStateOf("Релизы") }
    val versionSearchQuery = remember { mutableStateOf("") }
    val versionListState = rememberLazyListState()
    val selectedCoverPath = remember { mutableStateOf<String?>(null) }
    // The file is resolved again only when the chosen path changes. A null path, meaning no cover
    // was picked, is passed on to resolveCoverFile as it is.
    val selectedCoverFile = remember(selectedCoverPath.value) { resolveCoverFile(selectedCoverPath.value) }
    val showCoverGallery = remember { mutableStateOf(false) }

    // Сначала кэш (или встроенный список), затем свежий манифест.
    val allVersions = remember { mutableStateOf(MinecraftVersionService.getCachedVersionsFast()) }
    // Keyed on Unit, this runs once each time the screen enters composition. It then swaps the
    // cached list for the list getVersions returns.
    LaunchedEffect(Unit) { allVersions.value = MinecraftVersionService.getVersions() }
    // The filter runs again only when the list, the tab or the search text changes, and not on
    // every recomposition of the screen.
    val filteredVersionList = remember(allVersions.value, versionFilterTab.value, versionSearchQuery.value) {
        filterVersionList(allVersions.value, versionFilterTab.value, versionSearchQuery.value)
    }

    // Открытый список версий прокручивается в видимую область, пока он раскрывается.
    LaunchedEffect(isVersionDropdownOpen.value) {
        // The effect restarts each time the flag flips. When the dropdown closes, the running
        // collect is cancelled and nothing further scrolls.
        if (isVersionDropdownOpen.value) {
            scrollToBottomAfterDelay(scrollState)
            // snapshotFlow emits each new maxValue as the opened list lengthens the content, and
            // each emission goes to ScrollStateCollector with the same scrollState. The collect
            // runs until the flag changes.
            snapshotFlow { scrollState.maxValue }.collect(ScrollStateCollector(scrollState))
        }
    }

    // Установка модпака и импорт .mcpack меняют конфиг в фоне.
    val activeSession = ModpackService.activeSession
    // This keeps the last non-null session. When activeSession becomes null, the modal's fade-out
    // still has a session to draw.
    val lastSession = remember { mutableStateOf<ModpackInstallSession?>(null) }
    // Keyed on the session object, so the value is stored once per new session. A null value never
    // overwrites it.
    LaunchedEffect(activeSession) { if (activeSession != null) lastSession.value = activeSession }
    // The keys change when a session starts or ends and when an import is added to or removed from
    // importingStatus. Either change re-reads the config written in the background. The effect
    // also runs once on first composition.
    LaunchedEffect(activeSession == null, McpackService.importingStatus.size) {
        config.value = ConfigService.config
    }

    // Children of this Box are drawn in order, so each later overlay covers earlier ones. The
    // install modal comes last and sits above everything.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PixelButton(
                    text = "Назад",
                    onClick = onBack,
                    style = PixelButtonStyle.GRAY,
                    height = 40.dp,
                    fontSize = 15,
                    icon = { PixelHomeIcon() }
                )
                Spacer(modifier = Modifier.width(16.dp))
                Text("Сборки", style = MinecraftTypography.header.copy(fontSize = 24.sp))
                // The weighted spacer takes all the free width, which pushes the create button to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // The form is cleared before it is shown, so a new dialog never starts with the
                // previous attempt's name, version, loader, cover or search.
                PixelButton(
                    text = "Создать сборку",
                    onClick = {
                        name.value = ""
                        selectedVersion.value = ""
                        selectedLoader.value = ModLoader.VANILLA
                        selectedCoverPath.value = null
                        isVersionDropdownOpen.value = false
                        versionSearchQuery.value = ""
                        showCreate.value = true
                    },
                    style = PixelButtonStyle.GREEN,
                    height = 40.dp,
                    fontSize = 15
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            // The list comes from the state copy and not from ConfigService. Reading it through
            // config.value is what makes the grid recompose when the copy is replaced.
            val instances = config.value.instances
            if (instances.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Сборок пока нет. Создайте первую!", style = MinecraftTypography.body.copy(color = Color.Gray, fontSize = 16.sp))
                }
            } else {
                // Adaptive fits as many columns of at least 220 dp as the width allows, with 14 dp
                // gaps between them. For example, 1000 dp gives (1000 + 14) / (220 + 14) ≈ 4.3, so
                // 4 columns. The grid takes whatever height the header leaves.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(220.dp),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Each item is keyed by its instance id and spans one cell. A card therefore
                    // stays tied to its instance when the list is reordered or shortened.
                    items(
                        count = instances.size,
                        key = InstanceGridItemKey({ it.id }, instances),
                        span = InstanceGridItemSpan({ _, _ -> GridItemSpan(1) }, instances),
                        contentType = InstanceGridContentType(InstanceGridDefaultContentType, instances)
                    ) { index ->
                        InstanceGridItemContent(instances, config, instanceToConfigure, instanceToDelete).invoke(this, index)
                    }
                }
            }
        }

        if (showCreate.value) {
            // Окно закрывается только кнопками «Отмена» и «Создать».
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(themed(Color(0xD90D0C0B)))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                contentAlignment = Alignment.Center
            ) {
                PixelPanel(modifier = Modifier.width(640.dp).padding(vertical = 16.dp), contentPadding = 24.dp) {
                    // onCreate saves the new instance, copies the updated config into state and
                    // only then closes the dialog. The new card appears in the same frame the
                    // dialog disappears.
                    CreateInstanceDialogContent(
                        scrollState = scrollState,
                        selectedCoverFile = selectedCoverFile,
                        selectedCoverPath = selectedCoverPath,
                        showCoverGallery = showCoverGallery,
                        name = name,
                        selectedVersion = selectedVersion,
                        selectedLoader = selectedLoader,
                        isVersionDropdownOpen = isVersionDropdownOpen,
                        versionFilterTab = versionFilterTab,
                        versionSearchQuery = versionSearchQuery,
                        versionListState = versionListState,
                        filteredVersionList = filteredVersionList,
                        onDismiss = { showCreate.value = false },
                        onCreate = {
                            ConfigService.addInstance(it)
                            config.value = ConfigService.config
                            showCreate.value = false
                        }
                    )
                }
            }
            // The gallery sits inside the showCreate branch, so it can open only over the create
            // dialog and closes with it. An empty string is passed when no cover has been chosen.
            if (showCoverGallery.value) {
                CoverGalleryDialog(
                    currentCoverPath = selectedCoverPath.value ?: "",
                    onSelectCover = {
                        selectedCoverPath.value = it
                        showCoverGallery.value = false
                    },
                    onDismiss = { showCoverGallery.value = false }
                )
            }
        }

        // The confirmation is shown for whichever instance is stored. Its content receives both
        // the state and the config copy, so it can clear the target and refresh the grid.
        instanceToDelete.value?.let { target ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(themed(Color(0xD90D0C0B)))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                contentAlignment = Alignment.Center
            ) {
                PixelPanel(modifier = Modifier.width(520.dp), contentPadding = 24.dp) {
                    DeleteConfirmContent(target, instanceToDelete, config).invoke(this)
                }
            }
        }

        // The target is read outside the AnimatedVisibility, so visibility follows the current
        // value while the content below keeps the captured one.
        val configTarget = instanceToConfigure.value
        AnimatedVisibility(visible = configTarget != null, enter = fadeIn(), exit = fadeOut()) {
            // Во время исчезновения instanceToConfigure уже null, поэтому сборка запоминается.
            val inst = remember { configTarget }
            if (inst != null) InstanceConfigContent(inst, instanceToConfigure, config).invoke(this)
        }

        // The modal is drawn last, above all other overlays, and its full-screen content covers
        // the grid while a session runs.
        AnimatedVisibility(visible = activeSession != null, enter = fadeIn(), exit = fadeOut()) {
            // During the fade-out activeSession is already null, so the stored last session stands
            // in and the modal fades with its final state.
            val session = activeSession ?: lastSession.value
            if (session != null) ModpackBuilderAnimatedContent(session).invoke(this)
        }
    }
}
