/*
 * Three animation modes, each carrying a Russian-language display name.
 */
package com.pririno.ui.components

enum class SkinAnimation(val displayName: String) {
    STAND("Стойка"),
    WALK("Ходьба"),
    RUN("Бег")
}
