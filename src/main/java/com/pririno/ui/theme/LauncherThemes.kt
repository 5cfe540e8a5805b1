package com.pririno.ui.theme

import androidx.compose.ui.graphics.Color

object LauncherThemes {

    /**
     * Base palette that Summer and Halloween copy.
     */
    val Default = LauncherThemePalette(
        themeId = LauncherThemeId.DEFAULT,
        background = Color(0xFF1B1918),
        panelBg = Color(0xFF282523),
        panelBorderTopLeft = Color(0xFF48423E),
        panelBorderBottomRight = Color(0xFF141312),
        textWhite = Color(0xFFFFFFFF),
        textGray = Color(0xFFAAAAAA),
        textShadow = Color(0xFF3F3F3F),
        buttonGray = Color(0xFF4E4E4E),
        buttonGrayHover = Color(0xFF5A5A5A),
        buttonGrayBorderLight = Color(0xFF707070),
        buttonGrayBorderDark = Color(0xFF202020),
        playGreen = Color(0xFF2E7D32),
        playGreenHover = Color(0xFF388E3C),
        playGreenBorderLight = Color(0xFF4CAF50),
        playGreenBorderDark = Color(0xFF1B5E20),
        isWinter = false,
        iconPath = "icons/icon.png",
    )

    val Winter = LauncherThemePalette(
        themeId = LauncherThemeId.WINTER,
        background = Color(0xFF0E1B2E),
        panelBg = Color(0xFF15263D),
        panelBorderTopLeft = Color(0xFF4E89BD),
        panelBorderBottomRight = Color(0xFF0A1424),
        textWhite = Color(0xFFF5FAFF),
        textGray = Color(0xFFA8CAE8),
        textShadow = Color(0xFF162C47),
        buttonGray = Color(0xFF2B4B70),
        buttonGrayHover = Color(0xFF38608E),
        buttonGrayBorderLight = Color(0xFF6BA6DB),
        buttonGrayBorderDark = Color(0xFF152940),
        playGreen = Color(0xFF1EA8E0),
        playGreenHover = Color(0xFF31BDF5),
        playGreenBorderLight = Color(0xFF8AE8FF),
        playGreenBorderDark = Color(0xFF0F6287),
        isWinter = true,
        iconPath = "icons/icon_winter.png",
    )

    /**
     * Built with copy from Default, so Summer keeps Default's text colours, grey buttons, play
     * greens and isWinter = false. Default must stay declared above it.
     */
    val Summer = Default.copy(
        themeId = LauncherThemeId.SUMMER,
        background = Color(0xFF1A1F16),
        panelBg = Color(0xFF252D1F),
        panelBorderTopLeft = Color(0xFF576B45),
        panelBorderBottomRight = Color(0xFF12160F),
        iconPath = "icons/icon_summer.png",
    )

    /**
     * Also a copy of Default. Only the background, panel and play-button colours differ, so text
     * and grey buttons match Default.
     */
    val Halloween = Default.copy(
        themeId = LauncherThemeId.HALLOWEEN,
        background = Color(0xFF18131E),
        panelBg = Color(0xFF251D2E),
        panelBorderTopLeft = Color(0xFF6B4787),
        panelBorderBottomRight = Color(0xFF110D16),
        playGreen = Color(0xFFD96B16),
        playGreenHover = Color(0xFFEB7B23),
        playGreenBorderLight = Color(0xFFFFA04D),
        playGreenBorderDark = Color(0xFF8C4108),
        iconPath = "icons/icon_halloween.png",
    )

    /**
     * Must hold every LauncherThemeId. A missing entry makes ThemeManager.current fall back to
     * Default without any error.
     */
    val all = mapOf(
        LauncherThemeId.DEFAULT to Default,
        LauncherThemeId.WINTER to Winter,
        LauncherThemeId.SUMMER to Summer,
        LauncherThemeId.HALLOWEEN to Halloween,
    )
}
