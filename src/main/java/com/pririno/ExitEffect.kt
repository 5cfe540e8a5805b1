/*
 * Animates exitAnim from 0 to 1 over 1100 ms, then switches to the mini-game window 140 ms later;
 * when not transitioning out, it only resets the value to 0.
 */
package com.pririno

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import com.pririno.service.WinterEasterEggState

import kotlinx.coroutines.delay

internal suspend fun exitEffect(isTransitioningOut: Boolean, exitAnim: Animatable<Float, AnimationVector1D>) {
    if (isTransitioningOut) {
        // Snapping first restarts from 0 even if an earlier run stopped part-way.
        exitAnim.snapTo(0f)
        exitAnim.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = 1100,
                easing = FastOutSlowInEasing
            )
        )
        delay(140)
        // This runs only after animateTo returns, so it is reached only if the animation
        // completes.
        WinterEasterEggState.switchToMiniGameWindow()
    } else {
        exitAnim.snapTo(0f)
    }
}
