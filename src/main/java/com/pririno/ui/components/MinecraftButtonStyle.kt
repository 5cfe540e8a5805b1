/*
 * Declares two button style constants; their order fixes each ordinal value.
 */
package com.pririno.ui.components

enum class MinecraftButtonStyle {
    GRAY,
    GREEN,
}
