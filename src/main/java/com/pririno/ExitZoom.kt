package com.pririno

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Zooms the screens in as the exit progress goes from 0 to 1 (the launcher-to-gift transition).
 */
internal fun Modifier.exitZoom(progress: Float): Modifier =
    if (progress <= 0f) this else graphicsLayer {
        val zoom = 1f + 0.12f * progress
        scaleX = zoom
        scaleY = zoom
    }
