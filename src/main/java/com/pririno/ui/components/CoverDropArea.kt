/*
 * Imports a cover image and previews it. A picked image comes from a drag-and-drop onto the frame
 * or from a file dialog. Either way it is copied into a covers folder under the data directory,
 * and the copy's path goes to the caller. A hover flag, set and cleared by the drop target's
 * callbacks, colours the frame's border while a drag is over it. resolveCoverFile maps a stored
 * cover path back to a File, preferring an existing absolute path over a bundled resource.
 */
package com.pririno.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.service.ResourceService
import com.pririno.ui.dialogs.resolveDroppedMcpack
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.util.PlatformUtils
import java.io.File
import java.util.UUID

/**
 * Compared against the lowercased extension of a dropped file, and also passed as the dialog's
 * filter.
 */
private val COVER_EXTENSIONS = listOf("png", "jpg", "jpeg")

// Копирует своё изображение в dataDir/covers, как «Свой файл...» в галерее; при ошибке — исходный путь.
internal fun importCoverFile(file: File): String {
    val coversDir = File(ConfigService.dataDir, "covers").apply { mkdirs() }
    // A file with no extension is still stored as png, e.g. "mycover" becomes "<uuid>.png".
    val ext = file.extension.lowercase().ifBlank { "png" }
    // A random name means importing the same image twice makes two copies; overwrite only matters
    // on a name collision.
    val destFile = File(coversDir, "${UUID.randomUUID()}.$ext")
    return try {
        file.copyTo(destFile, overwrite = true)
        destFile.absolutePath
    } catch (e: Exception) {
        // On a failed copy, the original absolute path is returned, and resolveCoverFile accepts
        // it while that file still exists.
        file.absolutePath
    }
}

// Путь обложки в файл: свой файл как есть, иначе ресурс (covers/*.png); без обложки — null.
internal fun resolveCoverFile(path: String?): File? {
    // A null or blank path means no cover, so the preview gets no file.
    if (path.isNullOrBlank()) return null
    val custom = File(path)
    // A relative path such as covers/x.png, or an absolute path that no longer exists, is looked
    // up through ResourceService instead.
    return if (custom.isAbsolute && custom.exists()) custom else ResourceService.getFile(path)
}

/**
 * Превью обложки в рамке. Картинку можно перетащить сюда или выбрать по клику.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CoverDropArea(
    coverFile: File?,
    contentDescription: String,
    onCoverPicked: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // True only between onEntered and onExited, onEnded or onDrop; it drives the border colour
    // below.
    val isDragHover = remember { mutableStateOf(false) }
    // The target is rebuilt when onCoverPicked changes, so a drop never calls a callback from an
    // earlier composition.
    val dropTarget = remember(onCoverPicked) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                isDragHover.value = true
            }

            override fun onExited(event: DragAndDropEvent) {
                isDragHover.value = false
            }

            /**
             * Also clears the flag when a drag ends elsewhere or is cancelled without an exit
             * event.
             */
            override fun onEnded(event: DragAndDropEvent) {
                isDragHover.value = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                isDragHover.value = false
                // Drags that are not file lists are refused, with false returned.
                val data = event.dragData() as? DragData.FilesList ?: return false
                // Only the first dropped file is used, after passing through resolveDroppedMcpack;
                // a null result refuses the drop.
                val file = data.readFiles().firstOrNull()?.let { resolveDroppedMcpack(it) } ?: return false
                // The extension is checked on the resolved file, not on the one originally
                // dropped.
                if (file.extension.lowercase() !in COVER_EXTENSIONS) return false
                // Returning true accepts the drop, and the callback gets the imported copy's path.
                onCoverPicked(importCoverFile(file))
                return true
            }
        }
    }

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, if (isDragHover.value) themed(Color(0xFF88E042)) else Color.Transparent)
                .dragAndDropTarget(
                    shouldStartDragAndDrop = { e -> e.dragData() is DragData.FilesList },
                    target = dropTarget
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable {
                    // A cancelled dialog yields null and leaves the cover unchanged.
                    val file = PlatformUtils.chooseFile("Выбор обложки", filterExtensions = COVER_EXTENSIONS)
                    if (file != null) onCoverPicked(importCoverFile(file))
                },
            contentAlignment = Alignment.Center
        ) {
            // Without a file, the frame is drawn with a null cover path instead.
            if (coverFile != null) {
                FramedCoverImage(coverFile = coverFile, contentDescription = contentDescription, modifier = Modifier.fillMaxWidth())
            } else {
                FramedCoverImage(coverPath = null, contentDescription = contentDescription, modifier = Modifier.fillMaxWidth())
            }
        }
        Text(
            "Перетащите изображение сюда или нажмите, чтобы выбрать файл",
            color = themed(Color(0xFF88837E)),
            fontSize = 12.sp,
            fontFamily = minecraftFontFamily,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
