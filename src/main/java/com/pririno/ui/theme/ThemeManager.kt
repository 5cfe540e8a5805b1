package com.pririno.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the currently active launcher-wide theme.
 * Changing [currentThemeId] triggers Compose recomposition of any @Composable
 * that reads [MinecraftColors] because State<T> is observed per-read in Compose.
 */
object ThemeManager {
    /**
     * Starts in Winter. MinecraftColors and themed() both read this state.
     */
    var currentThemeId by mutableStateOf(LauncherThemeId.WINTER)

    /**
     * Falls back to Default when LauncherThemes.all lacks the current id.
     */
    val current: LauncherThemePalette
        get() = LauncherThemes.all[currentThemeId] ?: LauncherThemes.Default

    fun isWinter(): Boolean = currentThemeId == LauncherThemeId.WINTER
}
