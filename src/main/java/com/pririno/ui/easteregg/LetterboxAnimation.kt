/*
 * Suspends while the letterbox fraction eases from its current value to 0.14 over 550 ms, then
 * returns.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * There is no matching reset here, so the fraction stays at 0.14 until other code animates it
 * again.
 */
internal suspend fun letterboxAnimation(
    letterboxFraction: Animatable<Float, AnimationVector1D>
) {
    // Letterbox/cinematic bars
    letterboxFraction.animateTo(
        0.14f,
        animationSpec = tween(durationMillis = 550, easing = FastOutSlowInEasing)
    )
}
