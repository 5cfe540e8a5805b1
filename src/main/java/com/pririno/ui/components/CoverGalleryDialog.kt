/*
 * Shows a modal dialog for picking a cover image, either by paging through a fixed list of bundled
 * covers or by importing a local image file. The carousel index and the slide direction are
 * remembered state. The arrow buttons and horizontal swipes both set the direction first and then
 * move the index. AnimatedContent, keyed on the index, reads that direction to choose which way
 * the previews slide. A result leaves only through onSelectCover, as either a bundled resource
 * path or an absolute path to an imported copy, while onDismiss fires on Cancel or on a click on
 * the backdrop.
 */
package com.pririno.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.themed
import com.pririno.util.PlatformUtils
import java.io.File
import java.util.UUID

/**
 * The list order is the carousel order, so an item's position is the index stored in currentIndex.
 * Each path is matched against currentCoverPath and later loaded as a resource. There are five
 * entries, and the last one comes from the textures folder rather than covers.
 */
val GALLERY_COVERS = listOf(
    PredefinedCover("taiga", "Тайга", "covers/taiga.png"),
    PredefinedCover("desert", "Пустыня", "covers/desert.png"),
    PredefinedCover("ocean", "Коралловый океан", "covers/ocean.png"),
    PredefinedCover("lush_caves", "Пышные пещеры", "covers/lush_caves.png"),
    PredefinedCover("blank", "Чистый холст", "textures/blank_painting.png"),
)

/**
 * The dialog never closes itself. Both selecting and dismissing are left to the caller through the
 * two callbacks.
 */
@Composable
fun CoverGalleryDialog(
    currentCoverPath: String,
    onSelectCover: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // indexOfFirst returns -1 when no entry matches, for example when the current cover is an
    // imported absolute path, and coerceAtLeast turns that into 0. The carousel then opens on the
    // first cover. A path of "covers/ocean.png" opens at index 2.
    val initialIdx = GALLERY_COVERS.indexOfFirst { it.path == currentCoverPath }.coerceAtLeast(0)
    // remember has no key, so initialIdx only takes effect on the first composition. A later
    // change to currentCoverPath does not move the carousel.
    var currentIndex by remember { mutableStateOf(initialIdx) }
    // Every navigation path writes this before changing currentIndex, so transitionSpec sees the
    // new direction when the target state changes.
    var slideDirection by remember { mutableStateOf(1) } // 1 = forward, -1 = backward

    // Horizontal drag distance accumulated during a swipe
    var dragAccumulator by remember { mutableStateOf(0f) }

    // This is recomputed on each recomposition from currentIndex, and both the caption and the
    // select button read it.
    val activeCover = GALLERY_COVERS[currentIndex]

    // This is a full-screen backdrop where a click anywhere outside the panel dismisses the
    // dialog. A null indication suppresses any visual click feedback.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themed(Color(0xD9000000)))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable absorbs clicks inside the panel, so they never reach the backdrop's
        // dismiss handler.
        PixelPanel(
            modifier = Modifier
                .width(960.dp)
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { },
            contentPadding = 26.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Галерея обложек", style = MinecraftTypography.header.copy(
                    fontSize = 24.sp
                ))

                Spacer(Modifier.height(18.dp))

                // Central Carousel Section
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left Arrow
                    val canGoBack = currentIndex > 0
                    // canGoBack both disables the button and guards the click. At index 0 the
                    // button also switches to the DARK_GRAY style.
                    PixelButton(
                        text = "<",
                        onClick = {
                            if (canGoBack) {
                                slideDirection = -1
                                currentIndex--
                            }
                        },
                        style = if (canGoBack) PixelButtonStyle.GRAY else PixelButtonStyle.DARK_GRAY,
                        height = 54.dp,
                        enabled = canGoBack,
                        fontSize = 20,
                        horizontalPadding = 14.dp
                    )

                    Spacer(modifier = Modifier.width(14.dp))

                    // Preview card frame
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(380.dp)
                            .pointerInput(Unit) {
                                // The pointerInput key is Unit, so this block is not restarted. It
                                // still sees current values because it reads the delegated state.
                                // A net leftward drag beyond 40 px advances and a rightward one
                                // goes back. For example, deltas of -15, -20 and -10 sum to -45
                                // and advance, while a total of -30 changes nothing. Swipes past
                                // either end are ignored, and the accumulator is reset on end or
                                // cancel.
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        if (dragAccumulator < -40f && currentIndex < GALLERY_COVERS.lastIndex) {
                                            slideDirection = 1
                                            currentIndex++
                                        } else if (dragAccumulator > 40f && currentIndex > 0) {
                                            slideDirection = -1
                                            currentIndex--
                                        }
                                        dragAccumulator = 0f
                                    },
                                    onDragCancel = { dragAccumulator = 0f }
                                ) { change, dragAmount ->
                                    change.consume()
                                    // Deltas are in pixels. Consuming each change stops parent
                                    // gesture handlers from also acting on the drag.
                                    dragAccumulator += dragAmount
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Going forward, the new preview enters from the right edge (offset
                        // +width) while the old one leaves to the left. Going backward mirrors
                        // this. The 200 ms fades finish before the 280 ms slides do.
                        AnimatedContent(
                            targetState = currentIndex,
                            transitionSpec = {
                                if (slideDirection >= 0) {
                                    (slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> width } +
                                            fadeIn(tween(200))).togetherWith(
                                        slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> -width } +
                                                fadeOut(tween(200))
                                    )
                                } else {
                                    (slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> -width } +
                                            fadeIn(tween(200))).togetherWith(
                                        slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { width -> width } +
                                                fadeOut(tween(200))
                                    )
                                }
                            },
                            contentAlignment = Alignment.Center
                        ) { targetIndex ->
                            val preview = GALLERY_COVERS[targetIndex]
                            // Each animated frame renders the index it was given, not
                            // currentIndex. This keeps the outgoing preview unchanged while it
                            // slides away.
                            Image(
                                painter = painterResource(preview.path),
                                contentDescription = preview.name,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(14.dp))

                    // Right Arrow
                    val canGoNext = currentIndex < GALLERY_COVERS.lastIndex
                    // This mirrors the left arrow. At lastIndex the button is disabled and shown
                    // in DARK_GRAY.
                    PixelButton(
                        text = ">",
                        onClick = {
                            if (canGoNext) {
                                slideDirection = 1
                                currentIndex++
                            }
                        },
                        style = if (canGoNext) PixelButtonStyle.GRAY else PixelButtonStyle.DARK_GRAY,
                        height = 54.dp,
                        enabled = canGoNext,
                        fontSize = 20,
                        horizontalPadding = 14.dp
                    )
                }

                // The caption below uses a 1-based position, so index 2 of five reads "(3 / 5)".
                Spacer(Modifier.height(14.dp))

                // Index text detail
                Text(
                    text = "${activeCover.name}  (${currentIndex + 1} / ${GALLERY_COVERS.size})",
                    style = MinecraftTypography.subHeader.copy(
                        color = Color(0xFFFFAF4A), fontSize = 18.sp
                    )
                )

                Spacer(Modifier.height(20.dp))

                // Bottom Action Bar Controls
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left Side: Local file picker
                    PixelButton(
                        text = "Свой файл...",
                        onClick = {
                            val file = PlatformUtils.chooseFile("Выбор обложки", filterExtensions = listOf("png", "jpg", "jpeg"))
                            if (file != null) {
                                // The chosen file is copied into a covers folder under the app
                                // data directory. mkdirs does nothing if the folder already
                                // exists.
                                val coversDir = File(ConfigService.dataDir, "covers")
                                coversDir.mkdirs()
                                // The extension is lowercased and defaults to png when empty.
                                // "Photo.JPG" becomes "jpg", and a file with no extension becomes
                                // "png".
                                val ext = file.extension.lowercase().ifBlank { "png" }
                                // A random UUID name keeps imports from colliding with each other,
                                // even when two source files share a name.
                                val destFile = File(coversDir, "${UUID.randomUUID()}.$ext")
                                try {
                                    // overwrite=true lets the copy replace a file that already has
                                    // the same UUID name.
                                    file.copyTo(destFile, overwrite = true)
                                    // On success the caller receives the absolute path of the
                                    // copy, not the original.
                                    onSelectCover(destFile.absolutePath)
                                } catch (e: Exception) {
                                    // If the copy throws, the original file's absolute path is
                                    // passed instead, so a selection is still reported.
                                    onSelectCover(file.absolutePath)
                                }
                            }
                        },
                        style = PixelButtonStyle.GRAY,
                        height = 42.dp,
                        fontSize = 14
                    )

                    // Right Side: Main dismiss / select
                    Row(verticalAlignment = Alignment.Top) {
                        // Cancel calls onDismiss directly, the same as a click on the backdrop.
                        PixelButton(
                            text = "Отмена",
                            onClick = onDismiss,
                            style = PixelButtonStyle.GRAY,
                            height = 42.dp,
                            fontSize = 15
                        )
                        // This fixed gap separates the two action buttons, which sit together on
                        // the right-hand side of the bar.
                        Spacer(Modifier.width(10.dp))
                        // This passes the bundled relative path of the cover on display, which
                        // differs in form from the absolute paths produced by the file import
                        // above.
                        PixelButton(
                            text = "Выбрать",
                            onClick = { onSelectCover(activeCover.path) },
                            style = PixelButtonStyle.GREEN,
                            height = 42.dp,
                            fontSize = 15
                        )
                    }
                }
            }
        }
    }
}
