/*
 * Builds the Modrinth catalog screen for the instance selected in ConfigService, with a paged
 * search tab and an "installed files" tab. All state lives in remembered variables here; helper
 * functions receive the MutableState holders and write results back into them, which triggers
 * recomposition. Search runs in a LaunchedEffect keyed on query, type, offset and instance, so any
 * change cancels the running search and starts a new one after a short pause. The detail panel,
 * the two delete confirmations and the screenshot lightbox are drawn last inside the outer Box, so
 * they cover the tabs whenever their state is set.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.service.ConfigService
import com.pririno.service.InstalledEntry
import com.pririno.service.ModpackService
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthProject
import com.pririno.service.ModrinthService
import com.pririno.service.ModrinthTeamMember
import com.pririno.service.ModrinthVersion
import com.pririno.service.rememberAsyncImage
import com.pririno.service.searchModrinth
import com.pririno.ui.components.MarkdownText
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.dialogs.ScreenshotLightboxModal
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One page size drives the search limit, the ±20 offset steps and the page-count arithmetic.
 */
private const val CATALOG_PAGE_SIZE = 20

// Тип проекта в каталоге → подпись кнопки.
private val catalogTypes = listOf("mod" to "Моды", "resourcepack" to "Ресурспаки", "shader" to "Шейдеры", "modpack" to "Модпаки")

// Папка сборки на вкладке «Установлено» → подпись кнопки.
private val installedTypes = listOf("mods" to "Моды", "resourcepacks" to "Ресурспаки", "shaderpacks" to "Шейдеры")

/**
 * Каталог Modrinth для выбранной сборки: поиск, подробности проекта, установка и удаление,
 * вкладка установленных файлов. onNavigate получает имя следующего экрана.
 */
@Composable
fun CatalogScreen(onBackClick: () -> Unit, onNavigate: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // remember without keys resolves the instance once while the screen stays composed. The result
    // is null when nothing is selected or when no instance matches the selected id.
    val inst = remember {
        ConfigService.config.let { cfg -> cfg.instances.find { it.id == cfg.selectedInstanceId } }
    }

    var showInstalled by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var contentType by remember { mutableStateOf("mod") }
    var hits by remember { mutableStateOf<List<ModrinthHit>>(emptyList()) }
    var totalHits by remember { mutableStateOf(0) }
    // offset is the number of results skipped. It only changes by reset to 0, by −20 clamped at 0,
    // or by +20, so it is always a multiple of CATALOG_PAGE_SIZE.
    var offset by remember { mutableStateOf(0) }
    var isSearching by remember { mutableStateOf(false) }
    // Maps project id to its installed entry. Only non-modpack hits are checked against it to
    // decide whether to show "Удалить".
    val installedRecord = remember { mutableStateOf<Map<String, InstalledEntry>>(emptyMap()) }

    val selectedProjectHit = remember { mutableStateOf<ModrinthHit?>(null) }
    val isDetailLoading = remember { mutableStateOf(false) }
    val projectDetails = remember { mutableStateOf<ModrinthProject?>(null) }
    val projectTeam = remember { mutableStateOf<List<ModrinthTeamMember>>(emptyList()) }
    val compatibleVersions = remember { mutableStateOf<List<ModrinthVersion>>(emptyList()) }
    val selectedVersion = remember { mutableStateOf<ModrinthVersion?>(null) }
    // Holds the job of the current detail load and is handed to SelectCatalogHit together with the
    // detail state holders.
    val detailJob = remember { mutableStateOf<Job?>(null) }
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }

    val catalogDeleteHit = remember { mutableStateOf<ModrinthHit?>(null) }
    // The project delete dialog shows only while this step is above 0, a hit is set and an
    // instance exists.
    val catalogDeleteStep = remember { mutableStateOf(0) }

    val installedType = remember { mutableStateOf("mods") }
    val fileList = remember { mutableStateOf<List<InstalledFileItem>>(emptyList()) }
    val deleteTarget = remember { mutableStateOf<Pair<InstalledFileItem, InstalledEntry?>?>(null) }
    // The same gating applies to file deletion on the installed tab, using deleteTarget and this
    // step.
    val deleteConfirmStep = remember { mutableStateOf(0) }

    // Keyed on inst so the callbacks are rebuilt if the instance changes. With no instance, the
    // refresh does nothing and the old record stays.
    val onRefreshRecord: () -> Unit = remember(inst) {
        { if (inst != null) installedRecord.value = ModrinthService.getInstalledProjects(inst) }
    }
    // Проект, открытый с вкладки «Установлено»: подробности грузятся так же, как из поиска.
    val onOpenProject: (String, String, String) -> Unit = remember(inst) {
        { projectId, slug, type ->
            SelectCatalogHit(
                ModrinthHit(projectId, type, slug, null, slug, ""),
                scope, selectedProjectHit, isDetailLoading, type == "modpack", inst,
                projectDetails, projectTeam, compatibleVersions, selectedVersion, detailJob
            )()
        }
    }

    // Loads the installed record when the screen first appears and again on each instance change.
    LaunchedEffect(inst) { onRefreshRecord() }

    // Поиск перезапускается при смене запроса, типа или страницы; пауза гасит лишние запросы при наборе.
    LaunchedEffect(query, contentType, offset, inst) {
        // The modpack tab is the only search that works without a selected instance.
        val isModpack = contentType == "modpack"
        // Моды, ресурспаки и шейдеры ищутся только для выбранной сборки.
        if (!isModpack && inst == null) {
            // Clears the results so cards from an earlier search do not remain visible when there
            // is no instance to search for.
            hits = emptyList(); totalHits = 0
            return@LaunchedEffect
        }
        // A key change cancels this effect while it waits here. For example, typing six letters
        // quickly starts six effects, but only the last one survives the 300ms pause and reaches
        // the network.
        delay(300)
        // The flag is raised only after the pause, so during the wait an empty list shows "Ничего
        // не найдено" rather than "Поиск...".
        isSearching = true
        try {
            // The network call runs on the IO dispatcher. The assignments below run back on the
            // effect's own context.
            val result = withContext(Dispatchers.IO) {
                // Filters depend on the type. Modpacks use no game version and no loader, resource
                // packs and shaders use only the instance's game version, and mods use both the
                // version and the instance's loader name.
                searchModrinth(
                    projectType = contentType,
                    gameVersion = if (isModpack) null else inst?.gameVersion,
                    loader = if (contentType == "mod") inst?.loader?.name else null,
                    query = query,
                    offset = offset,
                    limit = CATALOG_PAGE_SIZE
                )
            }
            hits = result.hits
            totalHits = result.total_hits
        } finally {
            // In finally, the flag is reset both when the call fails and when a newer key cancels
            // this search.
            isSearching = false
        }
    }

    // The installed file list reloads when the folder, the instance or the tab changes, but only
    // while the installed tab is visible and an instance exists.
    LaunchedEffect(inst, installedType.value, showInstalled) {
        if (inst != null && showInstalled) refreshFiles(inst, onRefreshRecord, installedType, fileList)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PixelButton(text = "Назад", onClick = onBackClick, style = PixelButtonStyle.GRAY, height = 40.dp, fontSize = 14)
                Spacer(Modifier.width(16.dp))
                Text("Каталог", style = MinecraftTypography.header.copy(color = Color.White, fontSize = 22.sp))
                Spacer(Modifier.weight(1f))
                // Клик по сборке ведёт на экран сборок.
                PixelPanel(contentPadding = 8.dp, onClick = NavigateToBuilds(onNavigate)) {
                    // The header shows name, game version and loader joined by bullets, or a grey
                    // placeholder when no instance is selected.
                    Text(
                        inst?.let { "${it.name} • ${it.gameVersion} • ${it.loader.displayName}" } ?: "Сборка не выбрана",
                        color = if (inst != null) Color.White else Color.Gray,
                        fontSize = 13.sp,
                        fontFamily = minecraftFontFamily,
                        maxLines = 1
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PixelButton(
                    text = "Каталог",
                    onClick = { showInstalled = false },
                    style = if (!showInstalled) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                    height = 36.dp,
                    fontSize = 13
                )
                Spacer(Modifier.width(8.dp))
                PixelButton(
                    text = "Установлено",
                    onClick = { showInstalled = true },
                    style = if (showInstalled) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                    height = 36.dp,
                    fontSize = 13
                )
                Spacer(Modifier.width(24.dp))
                if (!showInstalled) {
                    catalogTypes.forEach { (type, label) ->
                        PixelButton(
                            text = label,
                            onClick = {
                                if (contentType != type) {
                                    // Switching to a different type resets to the first page and
                                    // clears the old cards while the debounced search waits.
                                    // Clicking the type that is already active changes nothing.
                                    contentType = type
                                    offset = 0
                                    hits = emptyList()
                                }
                            },
                            style = if (contentType == type) PixelButtonStyle.AMBER else PixelButtonStyle.DARK_GRAY,
                            height = 36.dp,
                            fontSize = 13,
                            horizontalPadding = 12.dp
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                } else {
                    // Setting installedType changes a key of the file-list effect, which reloads
                    // the files for that folder.
                    installedTypes.forEach { (dir, label) ->
                        PixelButton(
                            text = label,
                            onClick = { installedType.value = dir },
                            style = if (installedType.value == dir) PixelButtonStyle.AMBER else PixelButtonStyle.DARK_GRAY,
                            height = 36.dp,
                            fontSize = 13,
                            horizontalPadding = 12.dp
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            if (!showInstalled) {
                // Every edit also resets to the first page. Both values are effect keys, so one
                // edit restarts the search only once.
                PixelTextField(
                    value = query,
                    onValueChange = { query = it; offset = 0 },
                    placeholder = "Поиск по каталогу...",
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // The order of the branches matters: a missing instance is reported before
                        // an empty result list.
                        contentType != "modpack" && inst == null ->
                            CatalogHint("Выберите сборку, чтобы искать моды, ресурспаки и шейдеры")
                        // An empty list reads "Поиск..." while a request is running and "Ничего не
                        // найдено" otherwise.
                        hits.isEmpty() -> CatalogHint(if (isSearching) "Поиск..." else "Ничего не найдено")
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(260.dp),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The list is captured once so that the key, content type and item
                            // lambdas in this pass all index the same list, even if hits is
                            // replaced.
                            val pageHits = hits
                            // Lazy grid keys must be unique, so this relies on each project_id
                            // appearing only once per page.
                            items(
                                pageHits.size,
                                key = ItemKeyAt({ (it as ModrinthHit).project_id }, pageHits),
                                contentType = ItemContentTypeAt(DefaultContentType, pageHits)
                            ) { index ->
                                val hit = pageHits[index]
                                // A hit counts as a modpack if it says so itself or if the modpack
                                // tab is active.
                                val isModpackHit = hit.project_type == "modpack" || contentType == "modpack"
                                // Modpacks are never shown as installed here; they are not looked
                                // up in the record.
                                val isInstalled = !isModpackHit && installedRecord.value.containsKey(hit.project_id)
                                // Both services' in-progress maps are read during composition; a
                                // project found in either one disables its card's button.
                                val isInstalling = ModrinthService.installingProjects.containsKey(hit.project_id) ||
                                    ModpackService.installingModpacks.containsKey(hit.project_id)
                                CatalogItemMiniCard(
                                    hit,
                                    isInstalled,
                                    isInstalling,
                                    onSelect = SelectCatalogHit(
                                        hit, scope, selectedProjectHit, isDetailLoading, isModpackHit, inst,
                                        projectDetails, projectTeam, compatibleVersions, selectedVersion, detailJob
                                    ),
                                    onInstall = InstallCatalogAction(
                                        isInstalled, isInstalling, isModpackHit, hit, inst, scope, onNavigate, installedRecord
                                    ),
                                    onDelete = RequestCatalogDelete(isModpackHit, inst, hit, catalogDeleteHit, catalogDeleteStep)
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // This is ceiling division with a minimum of one page. For 45 results, (45 + 19) /
                // 20 = 3 pages; for 0 results, the value is 0, raised to 1.
                val pageCount = maxOf(1, (totalHits + CATALOG_PAGE_SIZE - 1) / CATALOG_PAGE_SIZE)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // "Previous" is disabled on the first page and during a search. The maxOf
                    // keeps the offset from going below zero.
                    PixelButton(
                        text = "<",
                        onClick = { offset = maxOf(0, offset - CATALOG_PAGE_SIZE) },
                        enabled = offset > 0 && !isSearching,
                        style = PixelButtonStyle.GRAY,
                        height = 36.dp,
                        fontSize = 14
                    )
                    Spacer(Modifier.width(12.dp))
                    // The page number is offset / 20 + 1, so an offset of 40 shows page 3.
                    Text(
                        "Страница ${offset / CATALOG_PAGE_SIZE + 1} из $pageCount",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontFamily = minecraftFontFamily
                    )
                    Spacer(Modifier.width(12.dp))
                    // "Next" is enabled only while results remain past this page. With 45 results,
                    // offset 20 gives 40 < 45 and stays enabled; offset 40 gives 60 < 45 and is
                    // disabled.
                    PixelButton(
                        text = ">",
                        onClick = { offset += CATALOG_PAGE_SIZE },
                        enabled = offset + CATALOG_PAGE_SIZE < totalHits && !isSearching,
                        style = PixelButtonStyle.GRAY,
                        height = 36.dp,
                        fontSize = 14
                    )
                }
            } else {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The tab shows the list last written by refreshFiles or by the delete flow.
                    val files = fileList.value
                    when {
                        inst == null -> CatalogHint("Сборка не выбрана")
                        files.isEmpty() -> CatalogHint("Здесь пока ничего нет")
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(420.dp),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Files are keyed by file name. Each cell calls InstalledItemsContent
                            // with the grid item scope and the index.
                            items(
                                files.size,
                                key = InstalledItemsKey({ it.file.name }, files),
                                contentType = InstalledItemsContentType(InstalledItemsDefaultContentType, files)
                            ) { index ->
                                InstalledItemsContent(
                                    files, installedRecord.value, onOpenProject, inst, installedType,
                                    onRefreshRecord, fileList, deleteTarget, deleteConfirmStep
                                ).invoke(this, index)
                            }
                        }
                    }
                }
            }
        }

        // The detail panel stays open while selectedProjectHit is set, and closing it clears that
        // value. Modpacks never count as installed, and the install action needs an instance
        // unless the hit is a modpack.
        selectedProjectHit.value?.let { hit ->
            CatalogProjectDetail(
                hit = hit,
                isLoading = isDetailLoading.value,
                project = projectDetails.value,
                team = projectTeam.value,
                versions = compatibleVersions.value,
                selectedVersion = selectedVersion.value,
                isInstalled = hit.project_type != "modpack" && installedRecord.value.containsKey(hit.project_id),
                isInstalling = ModrinthService.installingProjects.containsKey(hit.project_id) ||
                    ModpackService.installingModpacks.containsKey(hit.project_id),
                canInstall = hit.project_type == "modpack" || inst != null,
                onSelectVersion = { selectedVersion.value = it },
                onOpenScreenshot = { lightboxIndex = it },
                onClose = { selectedProjectHit.value = null },
                onAction = {
                    val isModpackHit = hit.project_type == "modpack"
                    if (!isModpackHit && installedRecord.value.containsKey(hit.project_id)) {
                        // Branches are checked in order. An installed non-modpack asks for delete
                        // confirmation, a modpack starts its install with the two navigation
                        // callbacks, and anything else installs into the current instance only if
                        // one exists.
                        RequestCatalogDelete(false, inst, hit, catalogDeleteHit, catalogDeleteStep)()
                    } else if (isModpackHit) {
                        ModpackService.startModpackInstall(
                            hit,
                            selectedVersion.value,
                            NavigateToBuilds(onNavigate),
                            NavigateToHome(onNavigate)
                        )
                    } else if (inst != null) {
                        // The install coroutine runs in the screen's composition scope, so leaving
                        // the screen cancels it.
                        scope.launch { installCatalogHit(hit, inst, selectedVersion, installedRecord) }
                    }
                }
            )
        }

        // All three conditions must hold; clearing the hit or setting the step back to 0 hides the
        // dialog.
        val deleteHit = catalogDeleteHit.value
        if (deleteHit != null && catalogDeleteStep.value > 0 && inst != null) {
            CatalogDialogBackdrop {
                PixelPanel(Modifier.width(440.dp), contentPadding = 20.dp) {
                    // The content lambda is called with the panel's scope as its receiver.
                    CatalogDeleteDialogContent(deleteHit, catalogDeleteStep, inst, installedRecord, catalogDeleteHit).invoke(this)
                }
            }
        }

        val fileTarget = deleteTarget.value
        // The entry may be null for a file with no record, in which case the dialog title falls
        // back to the file's own name.
        if (fileTarget != null && deleteConfirmStep.value > 0 && inst != null) {
            val (item, entry) = fileTarget
            CatalogDialogBackdrop {
                PixelPanel(Modifier.width(440.dp), contentPadding = 20.dp) {
                    InstalledContentDeleteContent(
                        entry?.title ?: item.name, deleteConfirmStep, entry, inst, item,
                        installedType, onRefreshRecord, deleteTarget, fileList
                    )
                }
            }
        }

        // The index comes from a gallery thumbnail and points into the same gallery list mapped to
        // URLs here.
        lightboxIndex?.let { index ->
            ScreenshotLightboxModal(
                urls = projectDetails.value?.gallery?.map { it.url } ?: emptyList(),
                initialIndex = index,
                onClose = { lightboxIndex = null }
            )
        }
    }
}

/**
 * Shows a centred grey message that fills the available space, used for empty, loading and error
 * states.
 */
@Composable
private fun CatalogHint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Color.Gray, style = MinecraftTypography.body.copy(color = Color.Gray, fontSize = 15.sp))
    }
}

// Затемнённый фон под диалогом; клики сквозь него не проходят.
@Composable
private fun CatalogDialogBackdrop(onDismiss: () -> Unit = {}, content: @Composable () -> Unit) {
    // With the default no-op onDismiss, a click on the dimmed area is swallowed and does nothing.
    // indication = null suppresses the ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Панель проекта: описание, команда, скриншоты и совместимые версии. Пока подробности грузятся,
 * показываются только данные из результата поиска.
 */
@Composable
private fun CatalogProjectDetail(
    hit: ModrinthHit,
    isLoading: Boolean,
    project: ModrinthProject?,
    team: List<ModrinthTeamMember>,
    versions: List<ModrinthVersion>,
    selectedVersion: ModrinthVersion?,
    isInstalled: Boolean,
    isInstalling: Boolean,
    canInstall: Boolean,
    onSelectVersion: (ModrinthVersion) -> Unit,
    onOpenScreenshot: (Int) -> Unit,
    onClose: () -> Unit,
    onAction: () -> Unit,
) {
    // Details are forced to null while loading, so a project loaded for an earlier selection is
    // not shown. The icon then falls back to the search hit's icon.
    val details = if (isLoading) null else project
    val icon = rememberAsyncImage(details?.icon_url ?: hit.icon_url)
    // A click on the dimmed backdrop outside the panel closes the detail view.
    CatalogDialogBackdrop(onDismiss = onClose) {
        // The panel's own no-op clickable consumes clicks inside it, so they do not reach the
        // backdrop and close the panel.
        PixelPanel(
            modifier = Modifier
                .width(900.dp)
                .fillMaxHeight(0.88f)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            contentPadding = 20.dp
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(56.dp).background(themed(Color(0xFF141211)))) {
                        if (icon != null) {
                            Image(icon, contentDescription = hit.title, modifier = Modifier.size(56.dp), filterQuality = FilterQuality.None)
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // The search hit's title is used while details are missing or when the
                        // loaded title is blank.
                        Text(
                            details?.title?.ifBlank { null } ?: hit.title,
                            style = MinecraftTypography.header.copy(color = Color.White, fontSize = 20.sp),
                            maxLines = 1
                        )
                        // Members are joined as "name (role)", for example "a (Owner), b (Dev)".
                        // With no team, the line falls back to the author, or to an empty string.
                        val teamLine = team.joinToString(", ") { "${it.user.username} (${it.role})" }
                        Text(
                            if (teamLine.isNotBlank()) "Команда: $teamLine" else hit.author?.let { "от $it" } ?: "",
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontFamily = minecraftFontFamily,
                            maxLines = 2
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The button is disabled while installing, while details load, and when no
                    // instance exists for a non-modpack.
                    PixelButton(
                        text = when {
                            isInstalling -> "Установка..."
                            isInstalled -> "Удалить"
                            else -> "Установить"
                        },
                        onClick = onAction,
                        style = if (isInstalled) PixelButtonStyle.RED else PixelButtonStyle.GREEN,
                        enabled = !isInstalling && !isLoading && canInstall,
                        height = 40.dp,
                        fontSize = 14,
                        icon = { ProjectActionIcon(isInstalled, isInstalling)() }
                    )
                    Spacer(Modifier.width(8.dp))
                    PixelButton(text = "X", onClick = onClose, style = PixelButtonStyle.GRAY, height = 40.dp, fontSize = 16)
                }
                Spacer(Modifier.height(16.dp))
                // A null value after loading has finished means the load produced no project, and
                // the failure text is shown.
                if (details == null) {
                    CatalogHint(if (isLoading) "Загрузка..." else "Не удалось загрузить проект")
                } else {
                    Row(Modifier.fillMaxSize()) {
                        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            item {
                                Text(details.description, color = Color(0xFFDDDDDD), fontSize = 14.sp, fontFamily = minecraftFontFamily)
                            }
                            // The gallery row appears only when there are images; each thumbnail
                            // passes its position to the lightbox.
                            if (details.gallery.isNotEmpty()) {
                                item {
                                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                                        details.gallery.forEachIndexed { index, image ->
                                            CatalogScreenshotThumb(image.url) { onOpenScreenshot(index) }
                                            Spacer(Modifier.width(8.dp))
                                        }
                                    }
                                }
                            }
                            item { MarkdownText(details.body, Modifier.fillMaxWidth()) }
                        }
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.width(340.dp).fillMaxHeight()) {
                            Text("Версии", style = MinecraftTypography.subHeader.copy(color = Color.White))
                            Spacer(Modifier.height(8.dp))
                            // The notice appears above the list, which is still composed but
                            // empty.
                            if (versions.isEmpty()) {
                                Text("Нет совместимых версий", color = Color.Gray, fontSize = 13.sp, fontFamily = minecraftFontFamily)
                            }
                            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Versions are keyed by id, and the chosen one is matched by id
                                // rather than by object identity.
                                items(versions, key = { it.id }) { v ->
                                    VersionItem(v, isChosen = v.id == selectedVersion?.id, onSelectVersion = onSelectVersion)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The thumbnail is a 192×108 frame whose image is cropped to fill it. "..." is shown until the
 * bitmap is available.
 */
@Composable
private fun CatalogScreenshotThumb(url: String, onClick: () -> Unit) {
    val bitmap = rememberAsyncImage(url)
    Box(
        Modifier.size(width = 192.dp, height = 108.dp).background(themed(Color(0xFF141211))).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text("...", color = Color.Gray, fontWeight = FontWeight.Bold)
        }
    }
}
