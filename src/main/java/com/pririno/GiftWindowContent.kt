/*
 * Builds the gift window: when it enters composition it tries once to set the window and taskbar
 * icon, then shows the winter game using the given typography.
 */
package com.pririno

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import com.pririno.ui.easteregg.WinterGameContent

/**
 * Handles the Composables and Lifecycle setup within the Window scope.
 */
class GiftWindowContent(
    private val appTypography: Typography,
) {
    @Composable
    operator fun invoke(window: FrameWindowScope) {
        val iconResourcePath = "/icons/winter_gift_icon.png"

        // Keyed on Unit, so it runs only when first composed, not on recomposition; if setting the
        // icon fails, the error is ignored and the game still renders.
        LaunchedEffect(Unit) {
            try {
                MainWindowIconHelper.applyWindowAndTaskbarIcon(
                    window = window.window,
                    iconPath = iconResourcePath
                )
            } catch (_: Exception) {}
        }

        MaterialTheme(typography = appTypography) {
            WinterGameContent()
        }
    }
}
