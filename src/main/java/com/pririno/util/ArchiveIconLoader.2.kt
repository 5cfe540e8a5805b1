package com.pririno.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberArchiveIcon(file: File): ImageBitmap? {
    // The modification time is part of the key, so replacing the archive in place resets and
    // reloads its icon.
    val icon = remember(file.absolutePath, file.lastModified()) {
        mutableStateOf<ImageBitmap?>(null)
    }

    LaunchedEffect(file.absolutePath, file.lastModified()) {
        // Loads on the IO dispatcher; callers get null until the icon is read, and again after the
        // file's path or modification time changes.
        icon.value = withContext(Dispatchers.IO) {
            ArchiveIconLoader.loadIconFromArchive(file)
        }
    }

    return icon.value
}
