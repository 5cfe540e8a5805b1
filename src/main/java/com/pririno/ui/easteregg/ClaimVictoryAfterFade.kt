package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import com.pririno.service.WinterEasterEggState

import kotlinx.coroutines.delay

// Fades the screen to black, then hands the victory back to the launcher.
internal suspend fun claimVictoryAfterFade(exitBlackAlpha: Animatable<Float, AnimationVector1D>) {
	// animateTo suspends for the full 2000 ms, so the claim below runs only once the screen is
	// black.
	exitBlackAlpha.animateTo(1f, tween(2000, easing = LinearEasing))
	delay(80L)
	WinterEasterEggState.claimVictoryAndReturnToLauncher()
}
