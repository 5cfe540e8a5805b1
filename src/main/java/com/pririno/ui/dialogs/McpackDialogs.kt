/*
 * Shows two full-screen modal dialogs that move .mcpack archives in and out of an Instance. In the
 * import dialog, a file can come from a drag-and-drop, a file chooser or a short list of recent
 * files found in the home folders. Every one of these routes goes through loadMcpackFile, which
 * writes either errorText or preview; the two are remembered MutableState holders shared by the
 * drop target, the buttons and that function. A non-null preview swaps the drop prompt for a
 * preview card and lets Import hand the file to McpackService.startImportMcpack. The export dialog
 * builds a file name and target folder, calls McpackService.exportMcpack directly in the click
 * handler and reports the Result in a status line.
 */
package com.pririno.ui.dialogs

import java.io.File
import java.net.URI
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.service.McpackPreview
import com.pririno.service.McpackService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.util.PlatformUtils
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.pririno.ui.components.PixelTextField
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Turns a dropped path or file: URI into an existing regular file, or null.
internal fun resolveDroppedMcpack(raw: String): File? {
    // Whitespace is stripped first, so a padded string such as " file:/tmp/a.mcpack" followed by a
    // newline still matches the scheme check below.
    val cleaned = raw.trim()
    // A string with a file: scheme, in any letter case, is parsed as a URI so that escapes like
    // %20 are decoded; any other string is taken as a plain filesystem path.
    val candidate = when {
        cleaned.startsWith("file:", ignoreCase = true) -> {
            try {
                // File(URI) throws when the URI has an authority, query or fragment, and URI
                // itself throws on characters it does not accept, such as a raw space.
                File(URI(cleaned))
            } catch (e: Exception) {
                val withoutScheme = cleaned.removePrefix("file://").removePrefix("file:")
                File(withoutScheme)
            }
        }
        else -> File(cleaned)
    }
    // Missing paths and directories yield null, so callers get only an existing regular file; the
    // extension is checked later, in loadMcpackFile.
    return candidate.takeIf { it.exists() && it.isFile }
}

// Collects the most recently modified mcpack files from the usual desktop and download folders.
private fun findQuickMcpacks(): List<File> {
    val home = File(System.getProperty("user.home"))
    // English and Russian folder names are both probed, and distinctBy drops any folder listed
    // twice under the same absolute path.
    val dirs = listOf(
        File(home, "Desktop"),
        File(home, "Рабочий стол"),
        File(home, "Downloads"),
        File(home, "Загрузки")
    ).distinctBy { it.absolutePath }

    // Missing folders add nothing instead of failing. Results are de-duplicated, sorted newest
    // first by modification time and cut to eight, so twelve matches across Desktop and Downloads
    // leave the eight most recent.
    return dirs
        .flatMap { dir ->
            if (!dir.exists() || !dir.isDirectory) return@flatMap emptyList()
            // The filter keeps only regular files whose extension matches case-insensitively, so
            // "Pack.MCPACK" is listed and a folder named "x.mcpack" is not. listFiles returns null
            // on an I/O error, and orEmpty turns that into an empty list.
            dir.listFiles { file -> file.isFile && file.extension.equals("mcpack", ignoreCase = true) }
                ?.toList()
                .orEmpty()
        }
        .distinctBy { it.absolutePath }
        .sortedByDescending { it.lastModified() }
        .take(8)
}

// McpackImportDialog lays out the import dialog and its drag-and-drop target.
// findQuickMcpacks, resolveDroppedMcpack and loadMcpackFile are declared elsewhere in this file.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun McpackImportDialog(
    instance: Instance,
    onDismiss: () -> Unit,
    onImportStarted: () -> Unit = {}
) {
    // Work launched through this scope by loadMcpackFile is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()

    // True while a drag hovers over the drop area; it drives the green border colour.
    val isDragHover = remember { mutableStateOf(false) }
    // Non-null shows a red line under the quick list; the same holder is passed to loadMcpackFile,
    // which sets and clears it.
    val errorText = remember { mutableStateOf<String?>(null) }
    // Once set, the drop prompt is replaced by the preview card, the quick list hides and the
    // Import button becomes enabled.
    val preview = remember { mutableStateOf<McpackPreview?>(null) }
    // The folder scan runs synchronously, once, on first composition; files saved to those folders
    // while the dialog stays open are not added.
    val quickFiles = remember { findQuickMcpacks() }

    // The target object is remembered, so one instance, with the state holders and scope it
    // captures, outlives recompositions. It only writes to MutableState values, and those writes
    // are what redraw the dialog.
    val dropTarget = remember {
        object : DragAndDropTarget {
            override fun onStarted(event: DragAndDropEvent) {
                // A new drag session clears any earlier error so an old message does not sit
                // beside a fresh drop.
                errorText.value = null
            }

            override fun onEntered(event: DragAndDropEvent) {
                isDragHover.value = true
            }

            override fun onExited(event: DragAndDropEvent) {
                isDragHover.value = false
            }

            /**
             * Resetting hover here as well keeps the border from staying highlighted when a
             * session ends without a preceding exit event.
             */
            override fun onEnded(event: DragAndDropEvent) {
                isDragHover.value = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                isDragHover.value = false
                // Only file-list payloads are accepted, and of several dropped files only the
                // first is used. Entries are strings, usually file: URIs, which is why they go
                // through resolveDroppedMcpack.
                val data = event.dragData() as? DragData.FilesList ?: return false
                val first = data.readFiles().firstOrNull() ?: return false
                val resolved = resolveDroppedMcpack(first)
                // A string that does not resolve to an existing regular file rejects the drop
                // without setting any error message.
                if (resolved == null) return false
                loadMcpackFile(scope, errorText, preview, resolved)
                // True reports the drop as consumed. Loading continues asynchronously inside
                // loadMcpackFile.
                return true
            }
        }
    }

    // A full-screen scrim: a click anywhere outside the panel calls onDismiss. A null indication
    // suppresses the press ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themed(Color(0xD90D0C0B)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable on the panel consumes clicks so they never reach the scrim's dismiss
        // handler underneath.
        PixelPanel(
            modifier = Modifier
                .width(640.dp)
                .wrapContentHeight()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentPadding = 24.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Импорт (.mcpack)", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                    PixelButton("X", onDismiss, height = 36.dp, fontSize = 14, style = PixelButtonStyle.GRAY)
                }

                Spacer(modifier = Modifier.height(14.dp))

                val dropModifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp)
                    .background(themed(Color(0xFF191715)))
                    .border(
                        width = 2.dp,
                        color = if (isDragHover.value) themed(Color(0xFF88E042)) else themed(Color(0xFF3E3935))
                    )

                // shouldStartDragAndDrop filters sessions up front, so non-file drags never reach
                // dropTarget or light up the border.
                Box(
                    modifier = dropModifier
                        .dragAndDropTarget(
                            shouldStartDragAndDrop = { e -> e.dragData() is DragData.FilesList },
                            target = dropTarget
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (preview.value == null) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text("Перетащите файл .mcpack сюда", color = Color(0xFFCCCCCC), fontSize = 15.sp, fontFamily = minecraftFontFamily)
                            Spacer(modifier = Modifier.height(12.dp))
                            // The chooser opens at Desktop or its Russian-named counterpart, or
                            // with null when neither exists. The chosen file still passes through
                            // the extension check in loadMcpackFile.
                            PixelButton("Выбрать файл", onClick = {
                                val home = System.getProperty("user.home")
                                val desktop = File(home, "Desktop").takeIf { d -> d.exists() } ?: File(home, "Рабочий стол").takeIf { d -> d.exists() }
                                val chosen = PlatformUtils.chooseFile("Выбор .mcpack", desktop, listOf("mcpack"))
                                if (chosen != null) {
                                    loadMcpackFile(scope, errorText, preview, chosen)
                                }
                            }, height = 40.dp, fontSize = 14, horizontalPadding = 18.dp, style = PixelButtonStyle.BLUE)
                        }
                    } else {
                        // Non-null here, because the branch above handled the null case in the
                        // same composition.
                        val p = preview.value!!
                        Row(
                            modifier = Modifier.fillMaxSize().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Box(
                                modifier = Modifier.width(240.dp).fillMaxHeight().background(themed(Color(0xFF12100F))),
                                contentAlignment = Alignment.Center
                            ) {
                                // Without a cover bitmap, the left box stays an empty dark
                                // rectangle; ContentScale.Crop fills the box and trims the image's
                                // overflow.
                                if (p.coverBitmap != null) {
                                    Image(
                                        bitmap = p.coverBitmap,
                                        contentDescription = p.manifest?.name ?: "",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                        filterQuality = FilterQuality.High
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Falls back to the file name without its extension, so
                                // "MyPack.mcpack" with no manifest name shows "MyPack".
                                val name = p.manifest?.name ?: p.file.nameWithoutExtension
                                Text(
                                    name,
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = minecraftFontFamily,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                // Missing fields render as empty strings, so a manifest without
                                // game version and loader shows just " • ".
                                Text("${p.manifest?.gameVersion ?: ""} • ${p.manifest?.loader ?: ""}", color = Color(0xFFAAAAAA), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                                Spacer(modifier = Modifier.height(4.dp))
                                // Counts manifest projects, showing 0 when the manifest or its
                                // project list is absent.
                                Text("Файлов: ${p.manifest?.projects?.size ?: 0}", color = themed(Color(0xFF88837E)), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                                Spacer(modifier = Modifier.height(12.dp))
                                // Clearing the preview brings back the drop prompt and the quick
                                // list and disables Import; errorText is left unchanged.
                                PixelButton("Другой файл", onClick = {
                                    preview.value = null
                                }, height = 34.dp, fontSize = 13, style = PixelButtonStyle.GRAY)
                            }
                        }
                    }
                }

                // The quick list is hidden while a preview is shown and left out entirely when the
                // scan found no files.
                if (quickFiles.isNotEmpty() && preview.value == null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Найдено на Рабочем столе / в Загрузках:", color = Color(0xFFAAAAAA), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Capped at 120dp and scrollable, so up to eight rows fit without stretching
                    // the panel.
                    Column(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        for (f in quickFiles) {
                            // Clicking a row sends its file through the same loadMcpackFile path
                            // used by drops and the chooser.
                            Row(
                                modifier = Modifier.fillMaxWidth().background(themed(Color(0xFF201D1B))).border(1.dp, themed(Color(0xFF36322E))).clickable { loadMcpackFile(scope, errorText, preview, f) }.padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(f.name, color = Color.White, fontSize = 13.sp, fontFamily = minecraftFontFamily, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                                Spacer(modifier = Modifier.width(8.dp))
                                // The parent folder name shows which of the scanned folders the
                                // file came from.
                                Text(f.parentFile?.name ?: "", color = themed(Color(0xFF88837E)), fontSize = 12.sp, fontFamily = minecraftFontFamily)
                            }
                        }
                    }
                }

                // loadMcpackFile receives `errorText` and fills it. It stays until a new drag starts.
                if (errorText.value != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(errorText.value!!, color = Color(0xFFFF5555), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                }

                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    PixelButton("Отмена", onDismiss, height = 40.dp, fontSize = 14, style = PixelButtonStyle.GRAY)
                    Spacer(modifier = Modifier.width(10.dp))
                    // The early return covers a click with no preview, even though the button is
                    // disabled then. The dialog is dismissed right after startImportMcpack
                    // returns; when onImportStarted runs is up to the callback passed to that
                    // service.
                    PixelButton("Импортировать", onClick = {
                        val file = preview.value?.file ?: return@PixelButton
                        McpackService.startImportMcpack(instance, file) { onImportStarted() }
                        onDismiss()
                    }, height = 40.dp, fontSize = 14, style = PixelButtonStyle.GREEN, enabled = preview.value != null)
                }
            }
        }
    }
}

@Composable
fun McpackExportDialog(instance: Instance, onDismiss: () -> Unit) {
    // Read on every recomposition, while the two folder lookups below are remembered once.
    val home = File(System.getProperty("user.home"))
    // Quick-pick targets, resolved for English and Russian locales.
    val desktopDir = remember { listOf("Desktop", "Рабочий стол").map { File(home, it) }.firstOrNull { it.exists() } ?: home }
    // As with desktopDir, the first existing localized folder wins, with home as the fallback.
    // When both fall back, both quick-pick buttons highlight together because their paths compare
    // equal.
    val downloadsDir = remember { listOf("Downloads", "Загрузки").map { File(home, it) }.firstOrNull { it.exists() } ?: home }

    // Defaults to the instance name plus the extension; it is remembered, so later changes to
    // instance.name do not reset it.
    var fileName by remember { mutableStateOf("${instance.name}.mcpack") }
    var targetDir by remember { mutableStateOf(desktopDir) }
    // statusText and isError are always set together by the export handler, and isError alone
    // picks the red or green colour.
    var statusText by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xD90D0C0B).themed())
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        PixelPanel(
            modifier = Modifier.width(560.dp).wrapContentHeight()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            contentPadding = 24.dp,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Экспорт (.mcpack)", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                    PixelButton("X", onDismiss, style = PixelButtonStyle.GRAY, height = 36.dp, fontSize = 14)
                }
                Spacer(Modifier.height(14.dp))
                Text("Имя файла:", color = Color(0xFFCCCCCC), fontSize = 14.sp, fontFamily = minecraftFontFamily)
                Spacer(Modifier.height(6.dp))
                // Any edit clears the status line, so a previous success or error is not shown
                // next to a name it no longer matches.
                PixelTextField(fileName, { fileName = it; statusText = null }, "${instance.name}.mcpack", Modifier.fillMaxWidth())
                Spacer(Modifier.height(14.dp))
                Text("Папка: ${targetDir.absolutePath}", color = Color(0xFFAAAAAA), fontSize = 13.sp, fontFamily = minecraftFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A button turns green when targetDir's absolute path equals its folder, so a
                    // chooser pick that happens to be Desktop also lights this button.
                    PixelButton("Рабочий стол", { targetDir = desktopDir }, modifier = Modifier.weight(1f),
                        style = if (targetDir.absolutePath == desktopDir.absolutePath) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                        height = 36.dp, fontSize = 13)
                    PixelButton("Загрузки", { targetDir = downloadsDir }, modifier = Modifier.weight(1f),
                        style = if (targetDir.absolutePath == downloadsDir.absolutePath) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                        height = 36.dp, fontSize = 13)
                    PixelButton("Выбрать...", {
                        // A null result, such as a cancelled picker, keeps the previous targetDir.
                        val picked = PlatformUtils.chooseDirectory("Папка для сохранения", targetDir)
                        if (picked != null) targetDir = picked
                    }, modifier = Modifier.weight(1f), style = PixelButtonStyle.BLUE, height = 36.dp, fontSize = 13)
                }
                if (statusText != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(statusText!!, color = if (isError) Color(0xFFFF5555) else Color(0xFF88E042).themed(), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                }
                Spacer(Modifier.height(18.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    PixelButton("Отмена", onDismiss, style = PixelButtonStyle.GRAY, height = 40.dp, fontSize = 14)
                    Spacer(Modifier.width(10.dp))
                    PixelButton("Экспортировать", {
                        // A blank name falls back to the instance name, and the extension is added
                        // only when missing, checked case-insensitively: "pack" becomes
                        // "pack.mcpack", "Pack.MCPACK" is kept and "" becomes the instance name
                        // plus ".mcpack".
                        val base = fileName.trim().ifEmpty { instance.name }
                        val name = if (base.endsWith(".mcpack", ignoreCase = true)) base else "$base.mcpack"
                        val out = File(targetDir, name)
                        // The export runs directly inside the click handler, not in a coroutine;
                        // its Result decides the status colour and text.
                        val result = McpackService.exportMcpack(instance, out)
                        if (result.isSuccess) {
                            isError = false
                            statusText = "Сохранено: ${out.absolutePath}"
                        } else {
                            isError = true
                            // A generic message is used when the exception is absent or has no
                            // message.
                            statusText = "Ошибка: ${result.exceptionOrNull()?.message ?: "не удалось сохранить"}"
                        }
                    }, style = PixelButtonStyle.GREEN, height = 40.dp, fontSize = 14)
                }
            }
        }
    }
}

// Checks the extension of the chosen file, then reads its preview off the main thread.
private fun loadMcpackFile(
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    preview: MutableState<McpackPreview?>,
    file: File
) {
    // The extension check ignores case. A wrong extension sets the error and leaves any preview
    // already shown untouched.
    if (!file.extension.equals("mcpack", true)) {
        errorText.value = "Нужен файл .mcpack"
        return
    }

    // The old error is cleared before the async load so the message line reflects only this
    // attempt.
    errorText.value = null
    // Runs in the dialog's remembered scope. Both state writes happen after withContext returns,
    // back on that scope's dispatcher rather than the IO one.
    scope.launch {
        // Reading the archive happens on the IO dispatcher to keep the UI thread free while
        // loadMcpackPreview parses the file.
        val newPreview = withContext(Dispatchers.IO) {
            loadMcpackPreview(file)
        }
        // A preview without a manifest counts as an invalid archive; in that case any previously
        // shown preview stays on screen unchanged.
        if (newPreview.manifest == null) {
            errorText.value = "Неверный формат .mcpack"
        } else {
            preview.value = newPreview
        }
    }
}
