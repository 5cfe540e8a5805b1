/*
 * Fades a black overlay alpha to 1 over 900 ms, then asks WinterEasterEggState to leave for the
 * launcher without a claim.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import com.pririno.service.WinterEasterEggState

internal suspend fun exitFadeAnimation(
    exitBlackAlpha: Animatable<Float, AnimationVector1D>
) {
    // Fade to black, then return to the launcher
    exitBlackAlpha.animateTo(
        1f,
        animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing)
    )
    // Only reached after the fade completes; if animateTo is cancelled it throws, so the exit is
    // skipped.
    WinterEasterEggState.exitWithoutClaimToLauncher()
}
