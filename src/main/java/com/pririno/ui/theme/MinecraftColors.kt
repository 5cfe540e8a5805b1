/*
 * Exposes the active palette's fields as read-only properties. Each getter goes through
 * ThemeManager.current on every access, so nothing is cached and the value follows whichever theme
 * is set at the time of the read.
 */
package com.pririno.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Reactive colour accessors backed by [ThemeManager].
 * Reading a property inside a @Composable causes that composable to recompose
 * automatically whenever [ThemeManager.currentThemeId] changes.
 */
object MinecraftColors {
    /**
     * Every property here has the same name as a LauncherThemePalette field. A colour added to the
     * palette needs a matching getter here before this object can serve it.
     */
    val background: Color get() = ThemeManager.current.background
    val panelBg: Color get() = ThemeManager.current.panelBg
    val panelBorderTopLeft: Color get() = ThemeManager.current.panelBorderTopLeft
    val panelBorderBottomRight: Color get() = ThemeManager.current.panelBorderBottomRight
    val textWhite: Color get() = ThemeManager.current.textWhite
    val textGray: Color get() = ThemeManager.current.textGray
    val textShadow: Color get() = ThemeManager.current.textShadow
    val buttonGray: Color get() = ThemeManager.current.buttonGray
    val buttonGrayHover: Color get() = ThemeManager.current.buttonGrayHover
    val buttonGrayBorderLight: Color get() = ThemeManager.current.buttonGrayBorderLight
    val buttonGrayBorderDark: Color get() = ThemeManager.current.buttonGrayBorderDark
    val playGreen: Color get() = ThemeManager.current.playGreen
    val playGreenHover: Color get() = ThemeManager.current.playGreenHover
    val playGreenBorderLight: Color get() = ThemeManager.current.playGreenBorderLight
    val playGreenBorderDark: Color get() = ThemeManager.current.playGreenBorderDark
}
