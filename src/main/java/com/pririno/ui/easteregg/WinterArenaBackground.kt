/*
 * Renders a snowy night scene into a new ImageBitmap by painting filled rectangles back to front:
 * sky bands, aurora, stars, moon, mountains, hills, cabins, firs, ground and drifts. Each later
 * layer covers what lies beneath it. Most positions are rounded to a 4-pixel unit so shapes read
 * as pixel art. The requested size is first raised to at least 320×240. Mountains are shaped
 * column by column from the CragPeak table.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Paints the winter arena backdrop (sky, aurora, stars, moon, ridges, hills, cabins, firs and ground)
// onto a bitmap.
private const val GAME_AREA_HEIGHT_MIN_PX      = 240

/**
 * Describes one mountain: centre and height as fractions of width and height, slopes as
 * half-widths in width fractions per side, and a seed that offsets its wobble, ridge lean and snow
 * line.
 */
private data class CragPeak(
    val centerFrac : Float,
    val heightFrac : Float,
    val leftSlope  : Float,
    val rightSlope : Float,
    val seed       : Int,
)

// ─── BUILD RICH ARENA BACKGROUND ─────────────────────────────────────────────

internal fun buildRichWinterArenaBackground(
    widthPx: Int,
    heightPx: Int,
    density: Density
): ImageBitmap {
    /**
     * Each dimension is raised to its floor, so a 0×0 request yields a 320×240 bitmap.
     */
    val w = widthPx.coerceAtLeast(320)
    val h = heightPx.coerceAtLeast(GAME_AREA_HEIGHT_MIN_PX)
    val bitmap = ImageBitmap(w, h)
    val canvas = Canvas(bitmap)
    val drawScope = CanvasDrawScope()
    /**
     * The draw block paints straight onto the canvas that wraps the bitmap, so the bitmap returned
     * at the end already holds every layer.
     */
    drawScope.draw(
        density = density,
        layoutDirection = LayoutDirection.Ltr,
        canvas = canvas,
        size = Size(w.toFloat(), h.toFloat()),
    ) {
        val wf     = size.width
        val hf     = size.height
        // One art pixel is u = 4 screen pixels; positions rounded via (v / u).roundToInt() * u
        // land on this grid.
        val u      = 4f
        // The ground line sits 62 px above the bottom, e.g. 178 for the minimum height of 240.
        val groundY = hf - 62f

        // ── Sky gradient (5 pixel bands) ─────────────────────────────────────
        val skyBands = listOf(
            0.00f to Color(0xFF060E1C),   // top: cold deep blue
            0.16f to Color(0xFF09162B),
            0.34f to Color(0xFF0E213D),
            0.52f to Color(0xFF142E52),
            0.70f to Color(0xFF1C3C69),
        )
        for (i in skyBands.indices) {
            val y0 = hf * skyBands[i].first
            // The last band runs to the bottom, and the extra 1f height overlaps the next band to
            // avoid seams.
            val y1 = if (i + 1 < skyBands.size) hf * skyBands[i + 1].first else hf
            drawRect(skyBands[i].second, Offset.Zero.copy(y = y0), Size(wf, y1 - y0 + 1f))
        }

        // ── Aurora borealis (pixel curtains) ─────────────────────────────────
        var ax = u * 4f
        // Steps one unit at a time and keeps a 16 px margin at each side.
        while (ax < wf - u * 4f) {
            val wave1 = sin(ax * 0.0065f) * 26f + cos(ax * 0.014f) * 13f
            val baseA = hf * 0.16f + wave1
            // Curtain height oscillates
            val curtainH = 28f + (sin(ax * 0.021f) + 1f) * 24f
            val snapY = (baseA / u).roundToInt() * u
            val snapH = (curtainH / u).roundToInt() * u

            // Only draw on alternating columns group (faux-pixel)
            if ((ax / u).toInt() % 2 == 0) {
                // Faint curtain with a brighter band through the middle
                drawRect(Color(0x2026F2A8), Offset(ax, snapY),           Size(u, snapH))
                // The brighter band starts 35% down the curtain and covers 35% of its height.
                drawRect(Color(0x3238FFB8), Offset(ax, snapY + snapH * 0.35f), Size(u, snapH * 0.35f))
            }
            ax += u
        }

        // ── Stars (snapped, with cross sparkles) ─────────────────────────────
        repeat(64) { i ->
            val sx = ((gameHash(i, 13) and 0xFFFF) / 65535f * wf  / u).roundToInt() * u
            // Masking to 16 bits and dividing by 65535 gives a 0..1 fraction, so stars fall in the
            // top 52% of the height.
            val sy = ((gameHash(i, 29) and 0xFFFF) / 65535f * (hf * 0.52f) / u).roundToInt() * u
            when {
                // Indices 0, 10, …, 60 give seven stars with a cross-shaped glow.
                i % 10 == 0 -> {
                    drawRect(Color(0xFFFFF8D6), Offset(sx, sy),       Size(u, u))
                    drawRect(Color(0x77BCE3FF), Offset(sx - u, sy),   Size(u * 3f, u))
                    drawRect(Color(0x77BCE3FF), Offset(sx, sy - u),   Size(u, u * 3f))
                }
                else -> {
                    // Among the rest, multiples of 3 are warm and the others pale blue.
                    val col = if (i % 3 == 0) Color(0xDDFFF6CC) else Color(0x99C7E2FF)
                    drawRect(col, Offset(sx, sy), Size(u, u))
                }
            }
        }

        // ── Moon (pixel-art crescent) ─────────────────────────────────────────
        val moonX = (wf * 0.83f / u).roundToInt() * u
        val moonY = (hf * 0.11f / u).roundToInt() * u
        // 15×14 pixel crescent: H=body, Y=shadow, .=void
        val crescentRows = listOf(
            ".....HHHHH.....",
            "...HHHHHHHHH...",
            "..HHHHYYYYY....",
            ".HHHYYYYYY.....",
            ".HHYYYYY.......",
            "HHHYYYY........",
            "HHYYYY.........",
            "HHYYYY.........",
            "HHHYYYY........",
            ".HHYYYYY.......",
            ".HHHYYYYYY.....",
            "..HHHHYYYYY....",
            "...HHHHHHHHH...",
            ".....HHHHH.....",
        )
        // Each character is one u-sized cell, so the 15×14 grid covers 60×56 px from moonX, moonY;
        // '.' draws nothing.
        crescentRows.forEachIndexed { ry, row ->
            row.forEachIndexed { rx, ch ->
                val col = when (ch) { 'H' -> Color(0xFFFFF9DE); 'Y' -> Color(0xFFFFE57F); else -> null }
                if (col != null) drawRect(col, Offset(moonX + rx * u, moonY + ry * u), Size(u, u))
            }
        }

        // ── Mountains ────────────────────────────────────────────────────────
        val cols = (wf / u).toInt() + 1

        val peaks = arrayOf(
            CragPeak(0.09f, 0.38f, 0.13f, 0.11f, 101),
            CragPeak(0.16f, 0.27f, 0.08f, 0.10f, 102),
            CragPeak(0.29f, 0.48f, 0.14f, 0.12f, 103),
            CragPeak(0.37f, 0.33f, 0.09f, 0.11f, 104),
            CragPeak(0.51f, 0.43f, 0.13f, 0.14f, 105),
            CragPeak(0.69f, 0.50f, 0.15f, 0.11f, 106),
            CragPeak(0.77f, 0.35f, 0.09f, 0.10f, 107),
            CragPeak(0.91f, 0.41f, 0.13f, 0.12f, 108),
        )

        // Pixel face detail: jagged ridge, exposed rock, snow cap
        for (gx in 0 until cols) {
            val px   = gx * u
            val xf   = px / wf
            // Find the dominant (highest) peak whose slope covers this column
            var bestTopY = groundY
            var domPeak  : CragPeak? = null
            for (pk in peaks) {
                val dist  = xf - pk.centerFrac
                val halfW = if (dist < 0f) pk.leftSlope else pk.rightSlope
                // t is the distance from the peak centre measured in half-widths on that side.
                val t     = (dist.absoluteValue / halfW)
                if (t >= 1.35f) continue
                // For t between 1 and 1.35 linear is 0, so cragH is 0 and such a peak cannot beat
                // groundY.
                val linear    = (1f - t.coerceAtMost(1f))
                // Eases the slope: linear 1 gives 1, linear 0.5 gives 0.5 × 0.86 = 0.43.
                val ease      = linear * (0.72f + 0.28f * linear)
                // Wobble is scaled by ease, so it fades to nothing at the foot; the hash term
                // (0..7) − 3 adds −0.015 to 0.02.
                val wobble    = sin(gx * 0.27f + pk.seed) * 0.038f +
                                cos(gx * 0.63f + pk.seed * 2) * 0.022f +
                                ((gameHash(gx / 2, pk.seed) and 7) - 3) * 0.005f
                val cragH     = (pk.heightFrac * ease + wobble * ease).coerceAtLeast(0f)
                val pxTopY    = groundY - cragH * hf
                // The highest top wins the column and its peak supplies the ridge, snow and seed.
                if (pxTopY < bestTopY) { bestTopY = pxTopY; domPeak = pk }
            }
            val topRow = (bestTopY / u).roundToInt()
            val botRow = (groundY  / u).roundToInt()
            // Columns with no rising peak, or a top that rounds onto the ground row, draw nothing.
            val peak   = domPeak ?: continue
            if (topRow >= botRow) continue
            val peakXCol = (peak.centerFrac * wf / u).roundToInt()

            for (gy in topRow until botRow) {
                // Runs from 0 at the summit toward 1 at the ground, and drives the snow cut-off.
                val heightFrac = (gy - topRow).toFloat() / (botRow - topRow).coerceAtLeast(1)
                // Jagged ridge: lean tilts with height, sine creates bumpy silhouette
                val lean      = (sin((gy - topRow) * 0.22f + peak.seed) * 3.2f +
                                 (gy - topRow) * 0.12f).roundToInt()
                val ridgeCol  = peakXCol + lean
                val relCol    = gx - ridgeCol
                // Snow threshold varies by column; ridge columns get boosted snow
                val snowThr   = 0.24f +
                                0.11f * sin(gx * 0.31f + peak.seed) +
                                (if (relCol.absoluteValue <= 2) 0.14f else 0f)
                val isSnow    = heightFrac < snowThr
                // Masking to four bits gives 0..15, which picks noise shades below.
                val rn        = gameHash(gx, gy) and 0xF   // per-pixel noise 0-15

                // relCol 0..2 is the white ridge line, right of it is lit snow, −1 is a soft edge,
                // and further left is shaded snow.
                val col = if (isSnow) when {
                    relCol in 0..2   -> Color(0xFFFFFFFF)  // pure white ridge line
                    relCol >  2      -> if (rn < 3) Color(0xFFDCEEFF) else Color(0xFFF2F9FF)
                    relCol == -1     -> Color(0xFFC2DEF5)
                    else             -> if (rn < 4) Color(0xFF8AB4DC) else Color(0xFFA6CBEB)
                } else {
                    // Marks roughly every sixth diagonal row, about half the time, as a lighter
                    // rock ledge.
                    val onLedge = ((gy + gx / 3) % 6 == 0) && rn < 7
                    when {
                        relCol == 0 -> Color(0xFF3E6EA6)   // pale rock at ridgeline
                        relCol >  0 -> if (onLedge) Color(0xFF356094) else when {
                            rn < 3  -> Color(0xFF1A365C)   // shadow noise
                            rn > 12 -> Color(0xFF2C5282)   // light noise
                            else    -> Color(0xFF23436E)
                        }
                        else -> if (onLedge) Color(0xFF1F3C63) else when {
                            rn < 4  -> Color(0xFF0E1F38)
                            else    -> Color(0xFF152C4D)
                        }
                    }
                }
                // The extra 0.4 px overlaps neighbours so fractional positions leave no hairline
                // gaps.
                drawRect(col, Offset(px.toFloat(), gy * u), Size(u + 0.4f, u + 0.4f))
            }
        }

        // ── Foreground hills ─────────────────────────────────────────────────
        for (gx in 0 until cols) {
            val px   = gx * u
            // Height is about 34 ± 18 ± 9 plus 0..6, giving hills roughly 7 to 67 px high.
            val hh   = 34f + sin(gx * 0.055f + 0.8f) * 18f + cos(gx * 0.140f) * 9f +
                       (gameHash(gx, 91) and 3) * 2f
            val topY = ((groundY - hh) / u).roundToInt() * u
            // Fill pixel column
            drawRect(Color(0xFF122845), Offset(px.toFloat(), topY),         Size(u + 0.4f, groundY - topY))
            drawRect(Color(0xFF1D3D66), Offset(px.toFloat(), topY + u),     Size(u + 0.4f, u * 2f))
            drawRect(Color(0xFF9AC2E8), Offset(px.toFloat(), topY),         Size(u + 0.4f, u))
        }

        // ── Village cabins (pixel art) ────────────────────────────────────────
        drawVillageCabin(this, wf * 0.06f, groundY, u * 1.12f)
        drawVillageCabin(this, wf * 0.82f, groundY, u * 1.08f)

        // ── Fir trees ─────────────────────────────────────────────────────────
        // (fraction, size unit, decorated)
        val treeSpecs = listOf(
            Triple(0.02f, 4.6f, false),
            Triple(0.16f, 5.4f, true),
            Triple(0.22f, 3.8f, false),
            Triple(0.28f, 4.4f, true),
            Triple(0.72f, 4.2f, true),
            Triple(0.78f, 3.6f, false),
            Triple(0.91f, 5.5f, true),
            Triple(0.97f, 4.3f, false),
        )
        for ((fx, tu, decorated) in treeSpecs) {
            drawDetailedFir(this, wf * fx, groundY, tu, decorated)
        }

        // ── Ground: pixel floor with layered top edge ─────────────────────────
        drawRect(Color(0xFF7FA8D1), Offset(0f, groundY - u * 2f), Size(wf, hf - groundY + u * 2f))
        drawRect(Color(0xFFB8D8F5), Offset(0f, groundY - u),      Size(wf, hf - groundY + u))
        drawRect(Color(0xFFF4FAFF), Offset(0f, groundY),          Size(wf, hf - groundY))

        // ── Drift snow ────────────────────────────────────────────────────────
        var sx = 0f; var si = 0
        while (sx < wf) {
            // (sin + 1.2) × 1.6 spans 0.32 to 3.52, so drifts are 0 to 3 units tall; zero-height
            // steps are skipped.
            val wh = ((sin(si * 0.45) + 1.2) * 1.6).toInt()
            if (wh > 0) {
                drawRect(Color(0xFFF4FAFF), Offset(sx, groundY - wh * u),          Size(u * 2.5f + 0.5f, wh * u))
                // A half-unit pale rim sits on top of each drift.
                drawRect(Color(0xFFC7E2FA), Offset(sx, groundY - wh * u - u * 0.5f), Size(u * 2.5f + 0.5f, u * 0.5f))
            }
            // Drifts are 10 px apart and 10.5 px wide, so neighbours overlap slightly.
            sx += u * 2.5f; si++
        }
    }
    return bitmap
}
