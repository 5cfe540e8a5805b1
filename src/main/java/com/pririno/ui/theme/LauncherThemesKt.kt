@file:JvmName("LauncherThemesKt")

package com.pririno.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Recolours a colour to suit the current theme: winter cools it toward blue,
 * summer warms grey neutrals toward sand, halloween turns greens orange and
 * neutrals purple.
 *
 * [LauncherThemeId.DEFAULT] returns the colour unchanged.
 */
/** Plain-call form of [Color.themed]. */
@JvmName("themedColor")
fun themed(c: Color): Color = c.themed()

fun Color.themed(): Color {
    // Reads Compose state, so a caller inside composition recomposes when the theme changes.
    val theme = ThemeManager.currentThemeId
    if (theme == LauncherThemeId.DEFAULT) return this
    val r = red; val g = green; val b = blue
    val max = maxOf(r, g, b); val min = minOf(r, g, b)
    return when (theme) {
        // The green test runs first, so a dark green never takes the neutral branch. Default
        // playGreen (0.18, 0.49, 0.20) becomes (0.08, 0.43, 0.51).
        LauncherThemeId.WINTER -> when {
            // Green-dominant colours -> icy blue
            g > r + 0.12f && g > b + 0.12f -> Color(r * 0.45f, g * 0.88f, minOf(1f, g * 1.05f), alpha)
            // Dark neutrals -> frosty grey-blue
            max <= 0.65f && max - min <= 0.10f -> {
                // Neutral means the brightest channel is at most 0.65 and the channels are within
                // 0.10 of each other. Grey 0x4E gives l = 0.306 and the result (0.22, 0.29, 0.44).
                // Grey 0xAA (0.667) is left unchanged.
                val l = (r + g + b) / 3f
                Color(l * 0.72f, l * 0.96f, minOf(1f, l * 1.30f + 0.04f), alpha)
            }
            else -> this
        }
        LauncherThemeId.SUMMER -> when {
            // Dark neutrals -> warm sand-yellow
            max <= 0.65f && max - min <= 0.10f -> {
                val l = (r + g + b) / 3f
                Color(minOf(1f, l * 1.06f + 0.01f), minOf(1f, l * 1.12f + 0.02f), l * 0.82f, alpha)
            }
            else -> this
        }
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
        // Unreachable after the early return. It is kept so the when covers every id.
        LauncherThemeId.DEFAULT -> this
    }
}
