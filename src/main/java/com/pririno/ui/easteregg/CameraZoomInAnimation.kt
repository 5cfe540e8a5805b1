/*
 * Suspends the caller while the shared camera zoom eases from its current value to 1.14 over 700
 * ms, returning once the tween settles.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Undone by cameraZoomResetAnimation, which takes this same Animatable back to 1.
 */
internal suspend fun cameraZoomInAnimation(
    cameraZoom: Animatable<Float, AnimationVector1D>
) {
    // Camera: subtle dolly-in
    cameraZoom.animateTo(
        1.14f,
        animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing)
    )
}
