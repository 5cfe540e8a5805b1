package com.pririno.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Colour set of one [PixelButton] style.
 */
internal data class PixelButtonColors(
    val body: Color,
    val hover: Color,
    val press: Color,
    val bevelLight: Color,
    val bevelDark: Color,
    val border: Color,
    val text: Color,
)
