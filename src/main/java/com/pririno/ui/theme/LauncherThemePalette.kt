package com.pririno.ui.theme

/**
 * Палитра лаунчера, плюс `isWinter` и `iconPath`.
 */
data class LauncherThemePalette(
    val themeId: LauncherThemeId,
    val background: androidx.compose.ui.graphics.Color,
    val panelBg: androidx.compose.ui.graphics.Color,
    val panelBorderTopLeft: androidx.compose.ui.graphics.Color,
    val panelBorderBottomRight: androidx.compose.ui.graphics.Color,
    val textWhite: androidx.compose.ui.graphics.Color,
    val textGray: androidx.compose.ui.graphics.Color,
    val textShadow: androidx.compose.ui.graphics.Color,
    val buttonGray: androidx.compose.ui.graphics.Color,
    val buttonGrayHover: androidx.compose.ui.graphics.Color,
    val buttonGrayBorderLight: androidx.compose.ui.graphics.Color,
    val buttonGrayBorderDark: androidx.compose.ui.graphics.Color,
    val playGreen: androidx.compose.ui.graphics.Color,
    val playGreenHover: androidx.compose.ui.graphics.Color,
    val playGreenBorderLight: androidx.compose.ui.graphics.Color,
    val playGreenBorderDark: androidx.compose.ui.graphics.Color,
    val isWinter: Boolean = false,
    val iconPath: String = "icons/icon.png",
)
