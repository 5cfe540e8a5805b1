/*
 * Crops the 8x8 face, with its hat overlay, from a skin image and memoizes the resulting Compose
 * bitmap by file path and modification time.
 */
package com.pririno.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object SkinHeadCache {
    private val cache = mutableMapOf<String, ImageBitmap>()

    fun getHeadBitmap(skinFile: File): ImageBitmap? {
        if (!skinFile.exists()) return null
        // An edited skin gets a new key and is decoded again, while stale entries stay in the map.
        val cacheKey = "${skinFile.absolutePath}_${skinFile.lastModified()}"
        return cache.getOrPut(cacheKey) {
            try {
                // Returning null here exits without storing anything, so unreadable files are
                // retried on each call.
                val src: BufferedImage = ImageIO.read(skinFile) ?: return null
                val out = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)
                val g = out.createGraphics()
                // face layer, then the hat overlay if the skin has one
                g.drawImage(src, 0, 0, 8, 8, 8, 8, 16, 16, null)
                // Guards the hat region at x 40..48.
                if (src.width >= 48 && src.height >= 16)
                    g.drawImage(src, 0, 0, 8, 8, 40, 8, 48, 16, null)
                g.dispose()
                out.toComposeImageBitmap()
            } catch (_: Exception) {
                return null
            }
        }
    }
}
