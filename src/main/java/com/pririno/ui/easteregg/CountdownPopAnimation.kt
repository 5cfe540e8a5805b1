/*
 * Suspends while the countdown pop scale eases from its current value to 1 over 360 ms, so the
 * caller decides the starting scale.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Each call animates toward 1, so calling it when the scale is already 1 finishes with no visible
 * change.
 */
internal suspend fun countdownPopAnimation(
    countdownPopScale: Animatable<Float, AnimationVector1D>
) {
    // Countdown pop to full scale
    countdownPopScale.animateTo(
        1f,
        animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing)
    )
}
