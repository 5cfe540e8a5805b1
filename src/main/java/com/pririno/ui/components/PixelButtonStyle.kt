/*
 * Declares seven pixel-button style constants; reordering them changes their ordinals.
 */
package com.pririno.ui.components

enum class PixelButtonStyle {
    AMBER,
    GREEN,
    BLUE,
    GRAY,
    DARK_GRAY,
    RED,
    LIME,
}
