/*
 * Defines the launcher's colour palettes and a function that recolours any colour to match the
 * active theme. Default and Winter set every field of a palette. Summer and Halloween are copies
 * of Default, so each field they do not override keeps Default's value, including isWinter =
 * false. The all map pairs each theme id with its palette, and ThemeManager.current looks the
 * active palette up there. Color.themed() reads ThemeManager.currentThemeId on every call, so
 * within a composable it is observed like any other Compose state read.
 */
package com.pririno.ui.theme

import androidx.compose.ui.graphics.Color

object LauncherThemes {

    /**
     * The base palette; Summer and Halloween copy it, so changing a field here also changes them
     * wherever they do not override it.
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

    /**
     * Built in full rather than copied. It is the only palette here with isWinter = true.
     */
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
     * Overrides only background, panels and icon; text, button and play-button colours stay those
     * of Default.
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
     * Besides background and panels, this replaces the four play-button colours with oranges,
     * while text and grey buttons stay those of Default.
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
     * ThemeManager.current falls back to Default for any id missing from this map.
     */
    val all = mapOf(
        LauncherThemeId.DEFAULT to Default,
        LauncherThemeId.WINTER to Winter,
        LauncherThemeId.SUMMER to Summer,
        LauncherThemeId.HALLOWEEN to Halloween,
    )
}

/** Plain-call form of [Color.themed]. */
@JvmName("themedColor")
fun themed(c: Color): Color = c.themed()

/**
 * Recolours a colour to suit the current theme: winter cools it toward blue,
 * summer warms grey neutrals toward sand, halloween turns greens orange and
 * neutrals purple.
 *
 * [LauncherThemeId.DEFAULT] returns the colour unchanged.
 */
fun Color.themed(): Color {
    // Because this is a state read, composables calling themed() recompose when the theme changes.
    val theme = ThemeManager.currentThemeId
    if (theme == LauncherThemeId.DEFAULT) return this
    // Compose colour channels are floats in 0..1, so the thresholds and factors below work on that
    // scale; alpha is passed through unchanged in every branch.
    val r = red; val g = green; val b = blue
    // The spread max - min ≤ 0.10 marks a near-grey, and max ≤ 0.65 limits the change to darker
    // ones. Light greys such as (0.8, 0.8, 0.8) therefore stay unchanged.
    val max = maxOf(r, g, b); val min = minOf(r, g, b)
    // The when is used as an expression with no else branch, so it still needs a DEFAULT case even
    // though that theme has already returned.
    return when (theme) {
        // Example: green (0.2, 0.6, 0.2) exceeds both other channels by over 0.12 and becomes
        // (0.09, 0.528, 0.63). Grey 0.3 has l = 0.3 and becomes (0.216, 0.288, 0.43).
        LauncherThemeId.WINTER -> when {
            // Green-dominant colours -> icy blue
            g > r + 0.12f && g > b + 0.12f -> Color(r * 0.45f, g * 0.88f, minOf(1f, g * 1.05f), alpha)
            // Dark neutrals -> frosty grey-blue
            max <= 0.65f && max - min <= 0.10f -> {
                val l = (r + g + b) / 3f
                Color(l * 0.72f, l * 0.96f, minOf(1f, l * 1.30f + 0.04f), alpha)
            }
            else -> this
        }
        // Example: grey (0.3, 0.3, 0.3) becomes (0.328, 0.356, 0.246). Greens are left alone here.
        LauncherThemeId.SUMMER -> when {
            // Dark neutrals -> warm sand-yellow
            max <= 0.65f && max - min <= 0.10f -> {
                val l = (r + g + b) / 3f
                Color(minOf(1f, l * 1.06f + 0.01f), minOf(1f, l * 1.12f + 0.02f), l * 0.82f, alpha)
            }
            else -> this
        }
        // Example: green (0.2, 0.6, 0.2) becomes (0.648, 0.336, 0.07), and grey 0.3 becomes
        // (0.356, 0.246, 0.412).
        LauncherThemeId.HALLOWEEN -> when {
            // Green-dominant colours -> pumpkin/ember orange
            g > r + 0.12f && g > b + 0.12f -> Color(minOf(1f, g * 1.08f), g * 0.56f, r * 0.35f, alpha)
            // Dark neutrals -> dusky purple
            max <= 0.65f && max - min <= 0.10f -> {
                val l = (r + g + b) / 3f
                Color(minOf(1f, l * 1.12f + 0.02f), l * 0.82f, minOf(1f, l * 1.24f + 0.04f), alpha)
            }
            else -> this
        }
        LauncherThemeId.DEFAULT -> this
    }
}
