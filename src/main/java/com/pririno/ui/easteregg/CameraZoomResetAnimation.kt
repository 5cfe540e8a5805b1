/*
 * Suspends while the camera zoom eases from wherever it currently is back to 1 over 700 ms, using
 * the same curve as the zoom-in.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun cameraZoomResetAnimation(
    cameraZoom: Animatable<Float, AnimationVector1D>
) {
    // Reset camera zoom
    cameraZoom.animateTo(
        1f,
        animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing)
    )
}
