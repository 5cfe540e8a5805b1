/*
 * Scales the main screen's layout by a configured UI factor: MainContent keeps one wrapper per
 * animation pair, and its Content overrides density before handing both animations and the screen
 * state to MainScreenContent.
 */
package com.pririno

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.pririno.service.ConfigService

private class AnimatedMainContent(
    private val exitAnim:        Animatable<Float, AnimationVector1D>,
    private val returnFadeAnim:  Animatable<Float, AnimationVector1D>,
) {
    @Composable
    fun Content() {
        // The screen name survives recomposition; MainScreenContent gets the holder itself, so it
        // can change it.
        val currentScreen = remember { mutableStateOf("Главная") }
        val baseDensity   = LocalDensity.current
        val scale         = ConfigService.uiScaleState
        CompositionLocalProvider(
            LocalDensity provides Density(baseDensity.density * scale, baseDensity.fontScale)
        ) {
            MainScreenContent(exitAnim, returnFadeAnim, currentScreen)
        }
    }
}

@Composable
internal fun MainContent(
    exitAnim: Animatable<Float, AnimationVector1D>,
    returnFadeAnim: Animatable<Float, AnimationVector1D>,
) {
    // A new wrapper is built only when either animation instance changes.
    remember(exitAnim, returnFadeAnim) { AnimatedMainContent(exitAnim, returnFadeAnim) }.Content()
}
