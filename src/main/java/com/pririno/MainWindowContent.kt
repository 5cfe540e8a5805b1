package com.pririno

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import com.pririno.service.WinterEasterEggState

/**
 * Handles the title bar icon setup and exit animation logic.
 */
class MainWindowContent(
    private val iconPath: String,
    private val appTypography: Typography,
) {
    @Composable
    operator fun invoke(window: FrameWindowScope) {
        // A new iconPath cancels the running icon effect and applies the new path.
        LaunchedEffect(iconPath) {
            windowIconEffect(window, iconPath)
        }

        val isTransitioningOut = WinterEasterEggState.isTransitioningToGame

        // Animation progress for fading out when transitioning to the game
        val exitAnim = remember { Animatable(0f) }
        // Animation progress for fading back in when returning to the menu
        val returnFadeAnim = remember {
            // Starts at 1f only when a reward modal is pending on return, so the value is set
            // before returnFadeEffect first runs.
            Animatable(if (WinterEasterEggState.showRewardModalOnReturn) 1f else 0f)
        }

        LaunchedEffect(Unit) {
            returnFadeEffect(returnFadeAnim)
        }
        // Each change of the flag cancels the running exit effect and restarts it with the new
        // value.
        LaunchedEffect(isTransitioningOut) {
            exitEffect(isTransitioningOut, exitAnim)
        }

        MaterialTheme(typography = appTypography) {
            MainContent(exitAnim = exitAnim, returnFadeAnim = returnFadeAnim)
        }
    }
}

/** Sets the launcher window's title-bar and taskbar icon from the theme's icon resource. */
internal fun windowIconEffect(window: FrameWindowScope, iconPath: String) {
    try {
        MainWindowIconHelper.applyWindowAndTaskbarIcon(window.window, "/" + iconPath.removePrefix("/"))
    } catch (_: Exception) {}
}

/** Fades the black veil out after returning from the gift window. */
internal suspend fun returnFadeEffect(returnFadeAnim: Animatable<Float, AnimationVector1D>) {
    if (returnFadeAnim.value > 0f) {
        returnFadeAnim.animateTo(0f, animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing))
    }
}
