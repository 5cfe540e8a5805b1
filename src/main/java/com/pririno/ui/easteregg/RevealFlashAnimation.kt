/*
 * Fades the reveal flash out by driving its animated value to zero.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateRevealFlash(revealFlash: Animatable<Float, AnimationVector1D>) {
    // Suspends for 900 ms, easing from the current value down to 0f.
    revealFlash.animateTo(0f, tween(900, easing = FastOutSlowInEasing))
}
