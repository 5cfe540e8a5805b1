/*
 * Draws a panel with stepped, notched corners behind any composable content, and can make the
 * whole panel clickable. The drawWithCache block builds two corner-notched paths from the measured
 * size and the dp settings. On each draw it fills an outer border path, then an inset background
 * path, then four bevel strips: light on the top and left, dark on the bottom and right. In
 * winter, on panels wider than 380dp, drawSnowCap paints along the top edge. Padding comes after
 * the drawing modifier, so content is inset while the decoration covers the full bounds.
 */
package com.pririno.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pririno.ui.theme.ThemeManager
import com.pririno.ui.theme.drawSnowCap
import com.pririno.ui.theme.themed

@Composable
fun PixelPanel(
    modifier: Modifier = Modifier,
    panelColor: Color = themed(Color(0xFF262220)),
    borderColor: Color = themed(Color(0xFF141211)),
    bevelLight: Color = themed(Color(0xFF453F3B)),
    bevelDark: Color = themed(Color(0xFF181514)),
    stepSize: Dp = 4.dp,
    borderWidth: Dp = 2.dp,
    bevelWidth: Dp = 2.5.dp,
    contentPadding: Dp = 10.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // Without onClick the panel gets no click handling and no hand cursor. With indication = null,
    // presses show no ripple.
    val clickModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                indication = null,
                interactionSource = interactionSource,
                onClick = onClick
            )
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .then(clickModifier)
            .drawWithCache {
                val w = size.width
                val h = size.height
                // Every dp value is turned into pixels here, so the paths are rebuilt only when
                // the cache block runs again, for example on a size change.
                val step = stepSize.toPx()
                val bw = borderWidth.toPx()
                val bev = bevelWidth.toPx()

                // Build stepped polygon path for outer border shape
                val outerPath = Path().apply {
                    // Traced with w = 100 and step = 4: the path starts at (4,0), runs to (96,0),
                    // drops to (96,4) and steps out to (100,4). Each corner therefore loses a
                    // step-by-step square.
                    moveTo(step, 0f)
                    lineTo(w - step, 0f)
                    lineTo(w - step, step)
                    lineTo(w, step)
                    lineTo(w, h - step)
                    lineTo(w - step, h - step)
                    lineTo(w - step, h)
                    lineTo(step, h)
                    lineTo(step, h - step)
                    lineTo(0f, h - step)
                    lineTo(0f, step)
                    lineTo(step, step)
                    close()
                }

                // Build inner polygon path for background (inset by borderWidth)
                val innerPath = Path().apply {
                    // This outline follows the outer one, but the four straight edges move inward
                    // by bw while the notch corners stay at step. The border therefore shows as a
                    // bw-thick band. With bw = 2, the top edge runs at y = 2 from x = 4 to x = 96.
                    moveTo(step, bw)
                    lineTo(w - step, bw)
                    lineTo(w - step, step)
                    lineTo(w - bw, step)
                    lineTo(w - bw, h - step)
                    lineTo(w - step, h - step)
                    lineTo(w - step, h - bw)
                    lineTo(step, h - bw)
                    lineTo(step, h - step)
                    lineTo(bw, h - step)
                    lineTo(bw, step)
                    lineTo(step, step)
                    close()
                }

                // The 380dp width threshold is compared in pixels, so it follows screen density.
                val showSnow = w > 380.dp.toPx()
                val snowPx = 2.5.dp.toPx()
                val totalW = w.toInt()

                // Draw order matters: the background covers all of the border except the bw band,
                // and the bevels go on top. The top bevel starts at y = bw, just inside the
                // border. The bottom bevel starts at h - bw - bev, so its lower edge meets the
                // border.
                onDrawBehind {
                    // Outer border shape
                    drawPath(path = outerPath, color = borderColor)

                    // Inner background (filled)
                    drawPath(path = innerPath, color = panelColor)

                    // Top bevel highlight
                    drawRect(
                        color = bevelLight,
                        topLeft = Offset(step, bw),
                        size = Size(w - step * 2, bev)
                    )
                    // Left bevel highlight
                    drawRect(
                        color = bevelLight,
                        topLeft = Offset(bw, step),
                        size = Size(bev, h - step * 2)
                    )
                    // Bottom bevel shadow
                    drawRect(
                        color = bevelDark,
                        topLeft = Offset(step, h - bw - bev),
                        size = Size(w - step * 2, bev)
                    )
                    // Right bevel shadow
                    drawRect(
                        color = bevelDark,
                        topLeft = Offset(w - bw - bev, step),
                        size = Size(bev, h - step * 2)
                    )

                    // Winter snow cap (only on panels wider than 380dp)
                    if (ThemeManager.isWinter() && showSnow) {
                        // Passes the top-edge start x (step), the y just below the border (bw),
                        // the span between the notches, the snow size in pixels and the panel
                        // width truncated to an Int.
                        drawSnowCap(step, bw, w - step * 2, snowPx, totalW)
                    }
                }
            }
            .padding(contentPadding)
    ) {
        // Runs inside the padded Box, so content is placed contentPadding inside the drawn frame.
        content()
    }
}
