/*
 * Suspends while the intro zoom scale eases from its current value to 1 over 2000 ms, the longest
 * tween among these helpers.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * The caller is suspended for the full two seconds unless the animation is cancelled.
 */
internal suspend fun introZoomAnimation(
    introZoomScale: Animatable<Float, AnimationVector1D>
) {
    // Zoom-in to full scale
    introZoomScale.animateTo(
        1f,
        animationSpec = tween(durationMillis = 2000, easing = FastOutSlowInEasing)
    )
}
