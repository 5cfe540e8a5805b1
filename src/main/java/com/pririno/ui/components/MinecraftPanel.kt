package com.pririno.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pririno.ui.theme.MinecraftColors
import com.pririno.ui.theme.ThemeManager
import com.pririno.ui.theme.drawSnowCap
import com.pririno.ui.theme.themed

/**
 * Beveled Minecraft panel — emboss border top-left lighter, bottom-right darker.
 *
 * Зимняя тема: снежная шапка сверху (только на широких панелях).
 */
@Composable
fun MinecraftPanel(
    modifier: Modifier = Modifier,
    backgroundColor: Color = MinecraftColors.panelBg,
    innerPadding: Dp = 12.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Outer border colour goes through `themed`, so it can differ per theme; the bevel colours
    // below are fixed.
    val outer = themed(Color(0xFF100F0F))
    Box(
        modifier = modifier
            .border(width = 2.dp, color = outer)
            .background(backgroundColor)
            .drawBehind {
                // The bevel goes over the background, just inside the outer border, which is drawn
                // over everything else. Later rects overwrite earlier ones where they overlap, so the
                // bottom-left and top-right corners end up in the bottom-right colour.
                val bw = 2.dp.toPx()
                drawRect(MinecraftColors.panelBorderTopLeft, topLeft = Offset(bw, bw), size = Size(size.width - 2 * bw, bw))
                drawRect(MinecraftColors.panelBorderTopLeft, topLeft = Offset(bw, bw), size = Size(bw, size.height - 2 * bw))
                drawRect(MinecraftColors.panelBorderBottomRight, topLeft = Offset(bw, size.height - 2 * bw), size = Size(size.width - 2 * bw, bw))
                drawRect(MinecraftColors.panelBorderBottomRight, topLeft = Offset(size.width - 2 * bw, bw), size = Size(bw, size.height - 2 * bw))
            }
            .drawBehind {
                // The cap is drawn after the background, so it sits on top of the fill. It appears
                // only in winter and on panels wider than 240dp (480px at density 2).
                if (ThemeManager.isWinter() && size.width > 240.dp.toPx()) {
                    // Снежная шапка сверху
                    drawSnowCap(0f, 0f, size.width, 2.5f.dp.toPx(), size.width.toInt())
                }
            }
            .padding(innerPadding),
    ) {
        content()
    }
}
