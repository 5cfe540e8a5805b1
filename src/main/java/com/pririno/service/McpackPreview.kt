/*
 * Pairs a pack file with its optional manifest and optional decoded cover bitmap.
 */
package com.pririno.service

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

data class McpackPreview(
    val file: File,
    val manifest: McpackManifest?,
    val coverBitmap: ImageBitmap?
)
