/*
 * Shows a full-screen dark overlay that displays one screenshot at a time from a list of URLs,
 * with a close button, wrap-around previous/next buttons and a position counter. The shown index
 * is kept as remembered state. Changing it recomposes the modal, selects a new URL and asks
 * rememberAsyncImage for that bitmap, and a placeholder is shown until the bitmap is available.
 * Tapping the backdrop or the X button calls onClose, while taps on the image itself are absorbed.
 */
package com.pririno.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.rememberAsyncImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.themed
import com.pririno.ui.theme.minecraftFontFamily

@Composable
fun ScreenshotLightboxModal(
    urls: List<String>,
    initialIndex: Int,
    onClose: () -> Unit
) {
    // An empty list has nothing to index, so the modal calls the caller's onClose straight from
    // composition and emits no UI.
    if (urls.isEmpty()) {
        onClose()
        return
    }
    
    // The state is keyed on initialIndex, so a new initialIndex resets the position. coerceIn
    // clamps out-of-range starts: with 3 urls, initialIndex 7 starts at 2 and -1 starts at 0.
    var currentIndex by remember(initialIndex) { mutableStateOf(initialIndex.coerceIn(0, urls.size - 1)) }
    val currentUrl = urls[currentIndex]
    
    // Load the current screenshot asynchronously
    val imageBitmap = rememberAsyncImage(currentUrl)

    // The outer box covers the whole screen, and its click handler has no indication, so a tap
    // anywhere not claimed by a child closes the modal without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF20E0D0D).themed())
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Main Image Area
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 70.dp, vertical = 60.dp),
            contentAlignment = Alignment.Center
        ) {
            // While rememberAsyncImage still returns null for the current URL, the smaller
            // placeholder box is shown in place of the image.
            if (imageBitmap != null) {
                // The image's own no-op clickable consumes taps so they do not fall through to the
                // backdrop's onClose. ContentScale.Fit keeps the whole screenshot visible inside
                // the padded area at its aspect ratio.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { /* Prevent click-through */ },
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.High
                )
            } else {
                // Loading placeholder
                Box(
                    modifier = Modifier
                        .fillMaxSize(0.6f)
                        .background(Color(0xFF22201F).themed()),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Загрузка изображения...", color = Color.Gray, fontSize = 16.sp, fontFamily = minecraftFontFamily)
                }
            }
        }
        
        // Close Button (Top Right)
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(20.dp)
        ) {
            // This button shares the backdrop's onClose, so both paths close the modal the same
            // way.
            PixelButton(
                text = "X",
                onClick = onClose,
                style = PixelButtonStyle.GRAY,
                height = 40.dp,
                fontSize = 16
            )
        }
        
        // Navigation Controls (Sides)
        if (urls.size > 1) {
            // The arrow buttons exist only when there is more than one URL, since a single image
            // has nowhere to move.
            Box(modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)) {
                // Stepping back wraps around: with 4 urls, index 0 goes to 3, and any other index
                // decreases by one.
                PixelButton(
                    text = "<",
                    onClick = {
                        currentIndex = if (currentIndex > 0) currentIndex - 1 else urls.size - 1
                    },
                    style = PixelButtonStyle.DARK_GRAY,
                    height = 50.dp,
                    fontSize = 18
                )
            }
            
            Box(modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)) {
                // Stepping forward wraps around: with 4 urls, index 3 goes to 0, and any other
                // index increases by one.
                PixelButton(
                    text = ">",
                    onClick = {
                        currentIndex = if (currentIndex < urls.size - 1) currentIndex + 1 else 0
                    },
                    style = PixelButtonStyle.DARK_GRAY,
                    height = 50.dp,
                    fontSize = 18
                )
            }
        }
        
        // Image counter (Bottom Center)
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
        ) {
            // The counter is one-based, so index 2 of 5 urls reads "3 / 5".
            Text(
                text = "${currentIndex + 1} / ${urls.size}",
                color = Color.White,
                fontSize = 16.sp,
                fontFamily = minecraftFontFamily
            )
        }
    }
}
