@file:JvmName("ImageCacheServiceKt")

package com.pririno.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

@Composable
fun rememberAsyncImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new url shows null rather than the previous image.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // A url change cancels the old load before starting the new one.
    LaunchedEffect(url) {
        image = if (url.isNullOrBlank()) null else ImageCacheService.getImage(url)
    }
    return image
}
