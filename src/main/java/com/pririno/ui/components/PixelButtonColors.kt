package com.pririno.ui.components

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can build or read these colour sets.
 */
private data class PixelButtonColors(
    val body: Color,
    val hover: Color,
    val press: Color,
    val bevelLight: Color,
    val bevelDark: Color,
    val border: Color,
    val text: Color,
)
