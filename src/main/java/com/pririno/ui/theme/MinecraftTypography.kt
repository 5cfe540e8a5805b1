/*
 * Defines five bold text styles in the Minecraft font that differ in size. Caption alone uses the
 * grey text colour, and the rest use white.
 */
package com.pririno.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles in the Minecraft font.
 * Colours are taken from [MinecraftColors] once, when this object is initialised.
 */
object MinecraftTypography {

    /**
     * These are stored vals, not getters like those in MinecraftColors. The font family and
     * colours are therefore fixed by whatever theme is active when this object is first accessed.
     */
    val header: TextStyle =
        TextStyle(color = MinecraftColors.textWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)

    val subHeader: TextStyle =
        TextStyle(color = MinecraftColors.textWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)

    val body: TextStyle =
        TextStyle(color = MinecraftColors.textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)

    val caption: TextStyle =
        TextStyle(color = MinecraftColors.textGray, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)

    val buttonText: TextStyle =
        TextStyle(color = MinecraftColors.textWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
}
