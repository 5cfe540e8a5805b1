package com.pririno.ui.easteregg

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private fun DrawScope.drawVillageCabin(x: Float, baseY: Float, u: Float) {
    val w = 26f * u
    val h = 14f * u
    drawRect(Color(0xFF5E341C), Offset(x, baseY - h), Size(w, h))
    // Log seams on the walls
    for (r in 1 until 5) {
        drawRect(Color(0xFF3E2010), Offset(x, baseY - h + r * 2.7f * u), Size(w, u * 0.7f))
    }
    // Chimney with a snow cap and smoke puffs
    drawRect(Color(0xFF566070), Offset(x + w * 0.72f, baseY - h - 11f * u), Size(3.6f * u, 7f * u))
    drawRect(Color(0xFFF4FAFF), Offset(x + w * 0.7f, baseY - h - 12f * u), Size(4.2f * u, u))
    drawRect(Color(0x66DCEEFF), Offset(x + w * 0.75f, baseY - h - 15f * u), Size(2.5f * u, 2f * u))
    drawRect(Color(0x44DCEEFF), Offset(x + w * 0.81f, baseY - h - 18.5f * u), Size(3.2f * u, 2.2f * u))
    val cx = x + w * 0.5f
    // Stepped roof, each step topped with snow
    for (s in 0 until 9) {
        // Steps narrow from 33u to 5u and rise 1.2u while each is 1.3u tall, so they overlap
        // slightly; drawn after the chimney, the roof hides its base.
        val rw = w + 7f * u - s * 3.5f * u
        val ry = baseY - h - (s + 1) * 1.2f * u
        drawRect(Color(0xFF381E0E), Offset(cx - rw * 0.5f, ry), Size(rw, 1.3f * u))
        drawRect(Color(0xFFF4FAFF), Offset(cx - rw * 0.5f - u * 0.5f, ry - u * 0.8f), Size(rw, u * 0.9f))
    }
    // Door and its handle
    drawRect(Color(0xFF331A0C), Offset(cx - 2.5f * u, baseY - 8.5f * u), Size(5f * u, 8.5f * u))
    drawRect(Color(0xFFFFD54F), Offset(cx + 1.1f * u, baseY - 4.2f * u), Size(u * 0.8f, u * 0.8f))
    // Lit windows with frames and crossbars
    listOf(x + 2.8f * u, x + w - 7.8f * u).forEach { wx ->
        val wy = baseY - 9.5f * u
        // The frame extends 0.6u past the glass on every side.
        drawRect(Color(0xFF2B160A), Offset(wx - u * 0.6f, wy - u * 0.6f), Size(6.2f * u, 5.6f * u))
        drawRect(Color(0xFFFFD54F), Offset(wx, wy), Size(5f * u, 4.4f * u))
        drawRect(Color(0xFFFFF8C4), Offset(wx + u * 0.8f, wy + u * 0.8f), Size(2.2f * u, 1.8f * u))
        // Both bars are centred on the 5u by 4.4u glass.
        drawRect(Color(0xFF2B160A), Offset(wx + 2.2f * u, wy), Size(u * 0.6f, 4.4f * u))
        drawRect(Color(0xFF2B160A), Offset(wx, wy + 1.9f * u), Size(5f * u, u * 0.6f))
    }
}

private fun DrawScope.drawDetailedFir(cx: Float, baseY: Float, u: Float, decorated: Boolean) {
    // Trunk
    drawRect(Color(0xFF4F3018), Offset(cx - 2f * u, baseY - 4.5f * u), Size(4f * u, 4.5f * u))
    // Tiers as (width, vertical offset) in units
    val tiers = listOf(20f to 4f, 16f to 8.5f, 12.5f to 13f, 9f to 17f, 5.5f to 20.5f)
    tiers.forEachIndexed { idx, (tw, yOff) ->
        val w = tw * u
        val h = 5f * u
        // Tiers are 5u tall but start 4.5u apart, so each covers 0.5u of the tier or trunk below.
        val top = baseY - yOff * u - h
        drawRect(Color(0xFF114728), Offset(cx - w * 0.5f, top), Size(w, h))
        // Lighter layers anchored at the left edge shade each tier; the snow strip is drawn last
        // so it stays on top.
        drawRect(Color(0xFF1E6E3E), Offset(cx - w * 0.5f, top), Size(w * 0.62f, h * 0.82f))
        drawRect(Color(0xFF2D9154), Offset(cx - w * 0.5f, top), Size(w * 0.32f, h * 0.6f))
        drawRect(Color(0xFFF4FAFF), Offset(cx - w * 0.5f, top), Size(w, u * 1.15f))
        // Baubles on the lower four tiers
        if (decorated && idx < 4) {
            // Tiers 0 to 3 get red, yellow, cyan, red.
            val bCol = when (idx % 3) {
                0 -> Color(0xFFFF3B3B)
                1 -> Color(0xFFFFD600)
                else -> Color(0xFF29DCFF)
            }
            drawRect(bCol, Offset(cx - w * 0.24f, top + h * 0.45f), Size(u * 1.4f, u * 1.4f))
            drawRect(Color(0xFFFF52C8), Offset(cx + w * 0.16f, top + h * 0.55f), Size(u * 1.4f, u * 1.4f))
        }
    }
    // Star on the top
    if (decorated) {
        // Both bars are centred on cx, forming a cross whose lower end overlaps the top tier's
        // tip.
        val starY = baseY - 27.5f * u
        drawRect(Color(0xFFFFD600), Offset(cx - 0.8f * u, starY), Size(1.6f * u, 3.2f * u))
        drawRect(Color(0xFFFFD600), Offset(cx - 1.8f * u, starY + 0.9f * u), Size(3.6f * u, 1.4f * u))
    }
}
