package com.pririno.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.pririno.service.ConfigService
import com.pririno.service.GameConsoleService
import com.pririno.service.WinterEasterEggState
import com.pririno.service.WinterEggAudio
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

// ── Winter ground palette ────────────────────────────────────────────────────
private val SnowWhite = Color(0xFFF4FAFF)
private val SnowShade = Color(0xFFA8C9E8)  // shadow

/**
 * Integer mixing hash. Int multiplication wraps on overflow, and the same inputs always give the
 * same output, so every pattern built from it is identical on each run. Results can be negative,
 * so callers mask the low bits.
 */
private fun hash2(x: Int, y: Int): Int {
    var n = x * 374761393 + y * 668265263 + 625341585
    n = (n xor (n ushr 13)) * 1274126177
    return n xor (n ushr 16)
}

// ── Cached tile brushes ──────────────────────────────────────────────────────
// Each lazily builds a ShaderBrush tiled to fill bounds.

private val cachedSnowTileBrush: ShaderBrush by lazy {
    // 192 / 24 gives an 8×8 grid of blocks per tile.
    val blockPx = 24
    val tileSize = 192
    val speck = 4
    val img = ImageBitmap(tileSize, tileSize)
    val c = Canvas(img)
    val p = Paint().apply { isAntiAlias = false }

    // Base snow surface
    p.color = Color(0xFF172B45)  // dark base
    c.drawRect(0f, 0f, tileSize.toFloat(), tileSize.toFloat(), p)

    val cols = tileSize / blockPx
    for (cy in 0 until cols) for (cx in 0 until cols) {
        // With h in 0..255, about 61% of blocks (h below 156) get one of four shades and the rest
        // keep the base colour.
        val h = hash2(cx, cy) and 0xFF
        val color = when {
            h < 52 -> Color(0xFF122338)   // darkest blue
            h < 104 -> Color(0xFF1C3554)  // dark blue
            h < 138 -> Color(0xFF224066)  // medium blue
            h < 156 -> Color(0xFF294C78)  // lighter blue
            else -> null
        }
        if (color != null) {
            p.color = color
            c.drawRect(cx * blockPx.toFloat(), cy * blockPx.toFloat(),
                (cx + 1) * blockPx.toFloat(), (cy + 1) * blockPx.toFloat(), p)
        }

        // Sparkles
        val s = hash2(cy + 17, cx + 31) and 0xFF
        // About 37 of 256 values make a speck; above 240 it uses the brighter colour.
        if (s > 218) {
            p.color = if (s > 240) Color(0xFF7CB6E8) else Color(0xFF3E6A9C)
            // The offset is at most 16 px and a speck ends by 20, so specks never cross into the
            // next 24 px block. The same holds for sy.
            val sx = cx * blockPx + (s % 5) * speck
            val sy = cy * blockPx + ((s ushr 3) % 5) * speck
            c.drawRect(sx.toFloat(), sy.toFloat(), sx + speck.toFloat(), sy + speck.toFloat(), p)
        }
    }
    // Repeating on both axes tiles the 192 px pattern across any bounds, anchored at the draw
    // origin.
    ShaderBrush(ImageShader(img, TileMode.Repeated, TileMode.Repeated))
}

private val cachedSnowCapBrush: ShaderBrush by lazy {
    // 160 / 5 gives 32 columns. Bumps are 3 or 6 px with a 2 px shade band below, so paint never
    // goes past 8 of the 12 rows.
    val w = 160
    val h = 12
    val img = ImageBitmap(w, h)
    val c = Canvas(img)
    val p = Paint().apply { isAntiAlias = false }
    val step = 5
    val cols = w / step
    for (i in 0 until cols) {
        val x0 = i * step
        val bump = 1 + (hash2(i, 77) and 1)
        val bumpPx = (bump * 3).toFloat()
        p.color = SnowWhite
        c.drawRect(x0.toFloat(), 0f, (x0 + step).toFloat(), bumpPx, p)
        p.color = SnowShade
        c.drawRect(x0.toFloat(), bumpPx, (x0 + step).toFloat(), bumpPx + 2f, p)
    }
    // Decal vertically leaves everything below the 12 px bitmap transparent, so a taller cap only
    // shows the band on top.
    ShaderBrush(ImageShader(img, TileMode.Repeated, TileMode.Decal))
}

fun DrawScope.drawSnowGround() { drawRect(brush = cachedSnowTileBrush) }

fun DrawScope.drawSnowCap(left: Float, top: Float, width: Float, unit: Float, seed: Int) {
    if (width <= 0f) return
    val maxH = unit * 2.6f
    // The translate also moves the shader origin, so the pattern starts at (left, top) rather than
    // at the canvas origin.
    withTransform({
        translate(left, top)
    }) {
        drawRect(brush = cachedSnowCapBrush, topLeft = Offset.Zero, size = Size(width, maxH))
    }
}

@Composable
fun WinterSnowOverlay(modifier: Modifier = Modifier) {
    if (!ThemeManager.isWinter()) return
    val flakes = remember {
        List(22) { i ->
            val a = (hash2(i, 1) and 0xFFFF) / 65535f
            val b = (hash2(i, 2) and 0xFFFF) / 65535f
            val c = (hash2(i, 3) and 0xFFFF) / 65535f
            val d = (hash2(i, 4) and 0xFFFF) / 65535f
            val e = (hash2(i, 5) and 0xFFFF) / 65535f
            // The two integer arguments fall in 1..3, and e > 0.45 marks roughly 55% of flakes
            // bright.
            SnowFlake(a, c, 1 + (b * 2.2f).toInt(), 1 + (d * 2f).toInt(), d, 2.5f + e * 2.5f, e > 0.45f)
        }
    }
    var t by remember { mutableStateOf(0f) }
    val paused = ConfigService.isSettingsOpen || GameConsoleService.isConsoleOpen || WinterEasterEggState.isTransitioningToGame
    // Keyed on paused: pausing cancels the loop and freezes t. Resuming restarts it with a fresh
    // timestamp, so the flakes do not jump.
    LaunchedEffect(paused) {
        if (paused) return@LaunchedEffect
        var last = System.currentTimeMillis()
        while (true) {
            // 42 ms gives roughly 24 updates a second.
            delay(42L)
            val now = System.currentTimeMillis()
            // Dividing by 26000 moves t through one full cycle every 26 s. The 0.06 cap limits a
            // single step to about 1.56 s of motion after a stall.
            val dt = ((now - last) / 26000f).coerceIn(0f, 0.06f)
            last = now
            t = (t + dt) % 1f
        }
    }
    Canvas(modifier.fillMaxSize().graphicsLayer()) {
        val w = size.width
        val h = size.height
        val pad = 12.dp.toPx()
        val s = 16.dp.toPx()
        for (f in flakes) {
            // The range from -pad to h + pad lets flakes enter and leave off screen instead of
            // popping at the edges.
            val y = ((t * f.cycles + f.yOffset) % 1f) * (h + pad * 2f) - pad
            // Sway is at most 16 dp to either side of the flake's base column.
            val x = f.xFrac * w + sin((t * f.swayCycles + f.swayPhase) * 2.0 * PI).toFloat() * s
            drawRect(
                color = if (f.bright) Color(0xE6FFFFFF.toInt()) else Color(0xB3CFE8FF.toInt()),
                topLeft = Offset(x, y),
                size = Size(f.sizeDp.dp.toPx(), f.sizeDp.dp.toPx())
            )
        }
    }
}

// Wire height at x: a sagging curve per segment, snapped to the pixel grid.
private fun DrawScope.garlandWireY(segW: Float, pixelDp: Float, sag: Float, u: Float, x: Float): Float {
    // x % segW makes the wire identical in both halves of the tile. sin(PI * t) is zero at both
    // segment ends, so the wire meets itself at every seam.
    val t = (x % segW) / segW
    val raw = pixelDp + sag * sin(PI * t).toFloat()
    // Example with u = 2, pixelDp = 3 and sag = 12 at mid-segment: raw is 15, 15 / 2 rounds to 8,
    // giving 16.
    return (raw / u).roundToInt() * u   // snap to pixel grid
}

@Composable
fun WinterGarlandOverlay(modifier: Modifier = Modifier) {
    if (!ThemeManager.isWinter()) return
    val density = LocalDensity.current
    var lit by remember { mutableStateOf(0) }   // 0 = even bulbs lit, 1 = odd bulbs lit
    LaunchedEffect(Unit) {
        while (true) {
            delay(750)
            lit = 1 - lit   // instant snap, no fade
        }
    }
    // Pre‑build two brushes: even bulbs lit / odd bulbs lit (with static wire)
    val (evenBrush, oddBrush) = remember(density.density) {
        // Both heights match the 38 dp Spacer; the minimums keep the tile at no less than 64×24
        // px.
        val segW = with(density) { 190.dp.toPx() }.roundToInt().coerceAtLeast(64)
        val h = with(density) { 38.dp.toPx() }.roundToInt().coerceAtLeast(24)
        Pair(
            buildGarlandTileBrush(segW, h, density, 0),
            buildGarlandTileBrush(segW, h, density, 1)
        )
    }
    Spacer(modifier
        .fillMaxWidth()
        .height(38.dp)
        .graphicsLayer()
        .drawWithCache {
            onDrawBehind {
                // lit is read only inside the draw lambda, so toggling it redraws the layer
                // without recomposing or rebuilding either bitmap.
                drawRect(brush = if (lit == 0) evenBrush else oddBrush)
            }
        }
    )
}

// Build a tileable garland pattern as a cached ShaderBrush.
// parity 0 = even indices lit; parity 1 = odd indices lit.
private fun buildGarlandTileBrush(tileW: Int, tileH: Int, density: Density, parity: Int): ShaderBrush {
    // The bitmap spans two segments because ten bulbs give five per segment. With an odd count,
    // the second segment's lit pattern is the inverse of the first, so one segment alone would not
    // repeat seamlessly. Colours cycle every five bulbs, so they already line up per segment.
    val bmp = ImageBitmap(tileW * 2, tileH)   // 2 segments wide for seamless repeat
    val c = Canvas(bmp)
    val drawScope = CanvasDrawScope()

    // Bulb palettes: lit body, glow, core and unlit body
    val litBody = listOf(
        Color(0xFFFF3838), Color(0xFFFFCA28), Color(0xFF29C7FF),
        Color(0xFF39E06C), Color(0xFFFF55C6)
    )
    val litGlow = listOf(
        Color(0x55FF3838), Color(0x55FFCA28), Color(0x5529C7FF),
        Color(0x5539E06C), Color(0x55FF55C6)
    )
    val litCore = listOf(
        Color(0xFFFFB8B8), Color(0xFFFFF3B0), Color(0xFFBDF0FF),
        Color(0xFFB8FFD0), Color(0xFFFFC2EB)
    )
    val dimBody = listOf(
        Color(0xFF6B1E22), Color(0xFF6E5718), Color(0xFF19526E),
        Color(0xFF1A5730), Color(0xFF692351)
    )

    drawScope.draw(density, LayoutDirection.Ltr, c, Size((tileW * 2).toFloat(), tileH.toFloat())) {
        val u = 2.dp.toPx()   // 8-bit pixel unit
        val segW = tileW.toFloat()
        val pixelDp = 3.dp.toPx()
        val sag = 12.dp.toPx()
        val wireDark = Color(0xFF0E291D)
        val wireLight = Color(0xFF23573E)

        // Static wire — dark line with a light edge above, no fades
        var wx = 0f
        val wireStep = 4.dp.toPx()
        while (wx < size.width) {
            val wy = garlandWireY(segW, pixelDp, sag, u, wx)
            // Each rect is 0.5 px wider than the step, so neighbours overlap and leave no hairline
            // gaps.
            drawRect(wireDark, Offset(wx, wy + u), Size(wireStep + 0.5f, u))
            drawRect(wireLight, Offset(wx, wy), Size(wireStep + 0.5f, u))
            wx += wireStep
        }
        // Edge anchors — small vertical nubs at the seam join points
        for (ax in listOf(0f, segW)) {
            // No anchor is drawn at 2 × segW; the repeat places the one at 0 there.
            drawRect(Color(0xFF1A222E), Offset(ax, 0f), Size(u * 3, u * 2.5f))
        }

        // Bulbs
        val bulbCount = 10
        // With tileW 190 px the gap is 38 px and bulbs sit at 19, 57, 95 and so on, so each
        // segment holds exactly five bulbs at the same offsets.
        val gap = tileW * 2 / bulbCount.toFloat()   // slots in 2-segment width
        for (i in 0 until bulbCount) {
            val bx = gap * 0.5f + i * gap
            val by = garlandWireY(segW, pixelDp, sag, u, bx)
            val on = (i + parity) % 2 == 0
            val idx = i % litBody.size

            // Socket (3×2 units)
            drawRect(Color(0xFF1A222E), Offset(bx - u, by + u), Size(3 * u, 2 * u))
            drawRect(Color(0xFF45576B), Offset(bx - u, by + u), Size(2 * u, u))

            // Pixel glow halo (drawn BEFORE bulb so it sits behind)
            val glowY = by + 3 * u
            // Glow and outline reach 6 units below glowY. At density 1 the lowest bulb pixel is
            // about 34 px down, inside the 38 px tile.
            if (on) {
                drawRect(litGlow[idx], Offset(bx - 3 * u, glowY - u), Size(7 * u, 7 * u))
                // Wider horizontal glow band
                drawRect(litGlow[idx], Offset(bx - 4 * u, glowY + u), Size(9 * u, 3 * u))
            }

            // Bulb outline drawn on top of the glow
            drawRect(Color(0xFF101824), Offset(bx - 2 * u, glowY), Size(5 * u, 5 * u))
            drawRect(Color(0xFF101824), Offset(bx - u, glowY + 5 * u), Size(3 * u, u))
            // Inner pixel color
            drawRect(
                if (on) litBody[idx] else dimBody[idx],
                Offset(bx - u, glowY + u), Size(3 * u, 4 * u)
            )
            // Bright core and highlight on lit bulbs
            if (on) {
                drawRect(litCore[idx], Offset(bx - u, glowY + u), Size(2 * u, 2 * u))
                drawRect(Color.White, Offset(bx - u, glowY + u), Size(u, u))
            }
        }
    }

    // Vertical Decal keeps the garland from repeating below its strip.
    return ShaderBrush(ImageShader(bmp, TileMode.Repeated, TileMode.Decal))
}

/** Pixel-art snow fir tree anchored by its trunk-bottom (x = trunk center, y = base). */
private fun DrawScope.drawFir(cx: Float, baseY: Float, u: Float) {
    val d = Color(0xFF115E31)          // deep shade on the right edge
    val g = Color(0xFF1A8546)          // mid green
    val gh = Color(0xFF24A65C)         // highlight green
    val trunk = Color(0xFF6B4423)      // trunk brown
    val trunkShade = Color(0xFF4A2E17) // trunk shade

    // Fir silhouette: row widths in units, three tiers
    val tiers = listOf(
        listOf(1, 3, 5),           // top cone
        listOf(3, 5, 7, 9),        // middle
        listOf(5, 7, 9, 11, 13)    // bottom
    )
    // Twelve rows plus two trunk rows put the foliage top 14 units above the base.
    val totalRows = tiers.sumOf { it.size }
    val treeTop = baseY - (totalRows + 2) * u

    // ── Tiny star on top with a soft glow backdrop ──
    drawRect(Color(0x44FFD23D), Offset(cx - u * 1.8f, treeTop - u * 2.4f), Size(u * 3.6f, u * 2.8f))
    val lampBright = Color(0xFFFFF6B3)
    val lampWarm = Color(0xFFFFD23D)

    // Four-point star: vertical + horizontal lamp lines
    drawRect(lampWarm, Offset(cx - u * 0.5f, treeTop - u * 2.0f), Size(u, u * 2.0f))
    drawRect(lampWarm, Offset(cx - u * 1.5f, treeTop - u * 1.5f), Size(u * 3.0f, u))
    // Center core glow
    drawRect(lampBright, Offset(cx - u * 0.5f, treeTop - u * 1.5f), Size(u, u))

    // ── Foliage rows: solid pixel bars + snow bands ──
    var y = treeTop
    var rowIndex = 0
    for (tier in tiers) {
        tier.forEachIndexed { i, wUnits ->
            val rw = wUnits * u
            val rx = cx - rw / 2f
            // Alternate mid/highlight bands for pixel-art texture
            val band = if (rowIndex % 2 == 0) g else gh
            // The extra 0.5 px overlaps the next row so no seam shows between bars.
            drawRect(band, Offset(rx, y), Size(rw, u + 0.5f))
            // Shade strip on the right edge
            drawRect(d, Offset(rx + rw - u * 1.5f, y), Size(u * 1.5f, u + 0.5f))
            // Snow drape: full cap on each tier's first row, edge caps on even rows
            if (i == 0) {
                drawRect(SnowWhite, Offset(rx, y), Size(rw, u * 0.65f))
            } else if (i % 2 == 0) {
                drawRect(SnowWhite, Offset(rx, y), Size(u * 1.2f, u * 0.65f))
                drawRect(SnowWhite, Offset(rx + rw - u * 1.2f, y), Size(u * 1.2f, u * 0.65f))
            }
            y += u
            rowIndex++
        }
    }

    // ── Trunk ──
    val trunkW = u * 3f
    // After the loop y is baseY - 2u, so the 2-unit trunk ends exactly on the base.
    drawRect(trunk, Offset(cx - u * 1.5f, y), Size(trunkW, u * 2f))
    drawRect(trunkShade, Offset(cx + u * 0.5f, y), Size(u, u * 2f))

    // ── Ornaments: tiny bold pixel dots on foliage (fixed layout, not random) ──
    val ornSize = u * 1.05f
    val ornDots = listOf(
        Triple(4, -1f, Color(0xFFFF3838)),
        Triple(6,  1.2f, Color(0xFFFFD23D)),
        Triple(8, -2.2f, Color(0xFF29C7FF)),
        Triple(9, 2.2f,  Color(0xFFFF3838)),
        Triple(10, 0f,   Color(0xFFFFD23D)),
        Triple(11, -3.5f, Color(0xFFFF55C6)),
        Triple(11, 3.5f,  Color(0xFF29C7FF))
    )
    // Find y position for a given row
    var runY = treeTop
    val rowYs = mutableListOf<Float>()
    // Rebuilds the same row tops as the foliage loop, indexed 0..11.
    for (tier in tiers) { for (tw in tier) { rowYs.add(runY); runY += u } }
    for ((row, dx, col) in ornDots) {
        // Rows past the last foliage row are skipped, so an ornament is dropped rather than
        // indexed out of range.
        if (row < rowYs.size) {
            val ox = cx + dx * u - ornSize / 2f
            val oy = rowYs[row] + u * 0.05f
            drawRect(col, Offset(ox, oy), Size(ornSize, ornSize))
            // Inner pixel highlight
            drawRect(Color.White, Offset(ox, oy), Size(ornSize * 0.35f, ornSize * 0.35f))
        }
    }

    // ── Tiny snow berms at trunk base ──
    drawRect(SnowWhite, Offset(cx - u * 4.5f, baseY - u * 0.6f), Size(u * 9f, u * 0.6f))
}

/** Pixel-art snowman anchored at its feet (x = center, y = baseY). */
private fun DrawScope.drawSnowman(cx: Float, baseY: Float, u: Float) {
    val shade = Color(0xFFC2DEF5)     // shade / body edge
    val coal = Color(0xFF1A1A1A)      // eyes, buttons, hat
    val hatRed = Color(0xFFE02B2B)    // hat band
    val carrot = Color(0xFFFF881C)    // nose
    val scarf = Color(0xFFE02B2B)     // scarf red

    // ── Bottom ball: 6u wide, 6u tall ──
    drawRect(SnowWhite, Offset(cx - u * 3f, baseY - u * 6f), Size(u * 6f, u * 6f))
    drawRect(shade, Offset(cx + u * 2f, baseY - u * 6f), Size(u, u * 6f))

    // ── Middle ball: 4.4u wide, 4u tall (slight overhang) ──
    val midTop = baseY - u * 10f
    drawRect(SnowWhite, Offset(cx - u * 2.2f, midTop), Size(u * 4.4f, u * 4f))
    drawRect(shade, Offset(cx + u * 1.2f, midTop), Size(u, u * 4f))

    // ── Head: 3.2u square ──
    val headTop = baseY - u * 13.2f
    drawRect(SnowWhite, Offset(cx - u * 1.6f, headTop), Size(u * 3.2f, u * 3.2f))
    drawRect(shade, Offset(cx + u * 0.8f, headTop), Size(u * 0.8f, u * 3.2f))
    // Eyes — two tiny coal pixels
    drawRect(coal, Offset(cx - u * 0.95f, headTop + u), Size(u * 0.6f, u * 0.6f))
    drawRect(coal, Offset(cx + u * 0.35f, headTop + u), Size(u * 0.6f, u * 0.6f))
    // Nose — carrot
    drawRect(carrot, Offset(cx - u * 0.25f, headTop + u * 1.8f), Size(u * 1.8f, u * 0.65f))
    // Rosy cheeks
    drawRect(Color(0xFFFF99AA), Offset(cx - u * 1.3f, headTop + u * 2f), Size(u * 0.5f, u * 0.4f))
    drawRect(Color(0xFFFF99AA), Offset(cx + u * 0.8f, headTop + u * 2f), Size(u * 0.5f, u * 0.4f))

    // ── Scarf: 4.4u wide + tail drop ──
    val scarfTop = baseY - u * 10.2f
    drawRect(scarf, Offset(cx - u * 2.2f, scarfTop), Size(u * 4.4f, u * 1f))
    drawRect(scarf, Offset(cx + u * 0.9f, scarfTop + u * 1f), Size(u * 1f, u * 2.2f))

    // Buttons — tiny coal dots on middle and bottom balls
    drawRect(coal, Offset(cx - u * 0.3f, midTop + u * 1.8f), Size(u * 0.6f, u * 0.6f))
    drawRect(coal, Offset(cx - u * 0.3f, baseY - u * 4.8f), Size(u * 0.6f, u * 0.6f))
    drawRect(coal, Offset(cx - u * 0.3f, baseY - u * 3.2f), Size(u * 0.6f, u * 0.6f))

    // Hat: black crown, red band, black brim
    drawRect(coal, Offset(cx - u * 1.6f, baseY - u * 15.6f), Size(u * 3.2f, u * 2.2f))
    drawRect(hatRed, Offset(cx - u * 1.6f, baseY - u * 14f), Size(u * 3.2f, u * 0.55f))
    // The brim at 13.5u overlaps the head top at 13.2u, so no gap shows under the hat.
    drawRect(coal, Offset(cx - u * 2.3f, baseY - u * 13.5f), Size(u * 4.6f, u * 0.6f))

    // Arms — two tiny brown sticks
    drawRect(Color(0xFF6B4423), Offset(cx - u * 5.2f, baseY - u * 8.6f), Size(u * 2.2f, u * 0.55f))
    drawRect(Color(0xFF6B4423), Offset(cx + u * 3f, baseY - u * 8.6f), Size(u * 2.2f, u * 0.55f))
}

/** Pixel-art log cabin with warm-lit windows, stepped snowy roof and smoking chimney. */
private fun DrawScope.drawCabin(x: Float, baseY: Float, u: Float) {
    val w = u * 24f
    val h = u * 13f

    // ── Walls ──
    drawRect(Color(0xFF6B3E23), Offset(x, baseY - h), Size(w, h))
    // Log ridges
    for (i in 1..4) {
        drawRect(Color(0xFF4D2B17), Offset(x, baseY - h + i * 2.5f * u), Size(w, u * 0.7f))
    }

    // ── Chimney (right side) ──
    drawRect(Color(0xFF5D6675), Offset(x + w * 0.7f, baseY - h - u * 11f), Size(u * 3.2f, u * 7f))
    drawRect(SnowWhite, Offset(x + w * 0.7f - u * 0.3f, baseY - h - u * 11.8f), Size(u * 3.8f, u * 1f))
    // Three smoke puffs fade from 0x88 to 0x33 alpha as they rise and drift right.
    drawRect(Color(0x88DCEEFF.toInt()), Offset(x + w * 0.73f, baseY - h - u * 14f), Size(u * 2.0f, u * 1.8f))
    drawRect(Color(0x55DCEEFF.toInt()), Offset(x + w * 0.78f, baseY - h - u * 16.5f), Size(u * 2.4f, u * 1.8f))
    drawRect(Color(0x33DCEEFF.toInt()), Offset(x + w * 0.84f, baseY - h - u * 19f), Size(u * 2.6f, u * 1.8f))

    // ── Pixel triangle roof: coordinate the shingle rows so eaves hang over the walls ──
    val cx = x + w / 2f
    val roofW = w + u * 6f
    val roofSteps = 8
    for (i in 0 until roofSteps) {
        // Widths run from 30u down to 6.2u in 3.4u steps.
        val rw = roofW - i * 3.4f * u          // step inward
        // Each step rises 1.15u but is 1.25u tall, so neighbouring steps overlap by 0.1u.
        val ry = baseY - h - (i + 1) * 1.15f * u
        drawRect(
            Color(0xFF422614),
            Offset(cx - rw / 2f, ry),
            Size(rw, u * 1.25f)
        )
        // Snow on the step ends
        drawRect(SnowWhite, Offset(cx - rw / 2f - u * 0.5f, ry - u * 0.7f), Size(u * 2.2f, u * 0.9f))
        drawRect(SnowWhite, Offset(cx + rw / 2f - u * 1.7f, ry - u * 0.7f), Size(u * 2.2f, u * 0.9f))
    }
    // Peak ridge
    drawRect(SnowWhite, Offset(cx - u * 3.5f, baseY - h - roofSteps * 1.15f * u - u * 0.8f), Size(u * 7f, u * 1f))

    // ── Door ──
    val doorW = u * 4.6f
    val doorH = u * 7.5f
    drawRect(Color(0xFF3B2010), Offset(cx - doorW / 2f, baseY - doorH), Size(doorW, doorH))
    // Door knob
    drawRect(Color(0xFFFFD23D), Offset(cx + u * 1.0f, baseY - u * 4.0f), Size(u * 0.8f, u * 0.8f))

    // ── Windows (left + right of door) — warm glow ──
    val winS = u * 4.5f
    val winY = baseY - u * 9f
    // The right window spans w - 7.3u to w - 2.8u, mirroring the left one. Both clear the door,
    // which spans 9.7u to 14.3u.
    val winXs = listOf(x + u * 2.8f, x + w - u * 7.3f)
    for (wx in winXs) {
        drawRect(Color(0xFF331C0E), Offset(wx - u * 0.6f, winY - u * 0.6f), Size(winS + u * 1.2f, u * 5.2f))
        drawRect(Color(0xFFFFDC6B), Offset(wx, winY), Size(winS, u * 4.0f))
        drawRect(Color(0xFFFFF4B8), Offset(wx + u * 0.8f, winY + u * 0.8f), Size(u * 2.0f, u * 1.6f))
        // Plus-sign sash
        drawRect(Color(0xFF3B2010), Offset(wx + u * 2.0f, winY), Size(u * 0.6f, u * 4.0f))
        drawRect(Color(0xFF3B2010), Offset(wx, winY + u * 1.7f), Size(winS, u * 0.6f))
    }
}

/** Pixel present box with a ribbon and a two-loop bow. */
private fun DrawScope.drawGift(
    x: Float, baseY: Float, w: Float, h: Float, box: Color, ribbon: Color
) {
    // Main box
    drawRect(box, Offset(x, baseY - h), Size(w, h))
    // Translucent shade on the right side
    drawRect(Color(0x28000000), Offset(x + w * 0.65f, baseY - h), Size(w * 0.35f, h))
    // Ribbon vertical + horizontal
    val rw = (w * 0.22f).coerceAtLeast(2f)
    // The ribbon is drawn after the shade, so the shade does not darken it.
    drawRect(ribbon, Offset(x + (w - rw) / 2f, baseY - h), Size(rw, h))
    drawRect(ribbon, Offset(x, baseY - h * 0.58f), Size(w, rw))
    // Bow — two little pixel loops on top
    drawRect(ribbon, Offset(x + w * 0.22f, baseY - h - rw * 0.9f), Size(w * 0.24f, rw * 0.9f))
    drawRect(ribbon, Offset(x + w * 0.54f, baseY - h - rw * 0.9f), Size(w * 0.24f, rw * 0.9f))
}

// ── Main pixel winter scene ─────────────────────────────────────────────────

/**
 * 8-bit winter bottom scene: snowman + forest + cabin + presents + 5-click easter egg.
 * Anchored bottom-middle, between the left and right insets.
 */
@Composable
fun WinterBottomScene(modifier: Modifier = Modifier) {
    if (!ThemeManager.isWinter()) return

    // Preload winter easter egg audio if not yet claimed
    LaunchedEffect(Unit) {
        // Audio is preloaded only while the egg is unclaimed; once it is claimed, taps are ignored
        // as well.
        if (!ConfigService.config.winterEasterEggClaimed) {
            WinterEggAudio.preloadAll()
        }
    }

    // Easter egg state — local click counter resets after completion
    var clickCount by remember { mutableStateOf(0) }
    var squashFactor by remember { mutableStateOf(0f) }
    val particles = remember { ArrayList<SnowBurstParticle>(32) }
    var particleTick by remember { mutableStateOf(0L) }
    var particlesRunning by remember { mutableStateOf(false) }
    var sceneSize by remember { mutableStateOf(Size.Zero) }
    val density = LocalDensity.current

    // Particle animation loop (only active while particles or squash remain)
    LaunchedEffect(particlesRunning) {
        if (!particlesRunning) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta covers one frame rather than
        // the whole frame clock value.
        var lastNanos = withFrameNanos { it }
        while (true) {
            // Setting particlesRunning back to false here is what lets the next tap relaunch this
            // effect. The loop goes on until the recomposition cancels it, so a tap that sets it
            // true again before then is still drawn by this loop.
            if (particles.isEmpty() && squashFactor <= 0f) {
                particlesRunning = false
            }
            val nowNanos = withFrameNanos { it }
            // Clamped to 50 ms so a stalled frame does not throw particles far in one step.
            val delta = ((nowNanos - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
            lastNanos = nowNanos
            // At 4.8 per second the squash goes from 1 to 0 in about 0.21 s.
            if (squashFactor > 0f) squashFactor = (squashFactor - delta * 4.8f).coerceAtLeast(0f)
            val gravity = with(density) { 420.dp.toPx() }
            // Walking backwards keeps indices valid when removeAt drops an expired particle.
            for (i in particles.lastIndex downTo 0) {
                val p = particles[i]
                p.x += p.vx * delta
                p.y += p.vy * delta
                p.vy += gravity * delta
                p.life -= delta
                if (p.life <= 0f) {
                    particles.removeAt(i)
                }
            }
            // particles is a plain list that Compose does not observe, so bumping this state is
            // what makes the animated canvas redraw.
            particleTick++
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            // Draw the scene on its own layer.
            .graphicsLayer()
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    if (ConfigService.config.winterEasterEggClaimed || WinterEasterEggState.isTransitioningToGame) return@detectTapGestures
                    val sceneWidth = sceneSize.width
                    val sceneHeight = sceneSize.height
                    // sceneSize stays zero until the first draw, so taps before the scene has been
                    // measured are ignored.
                    if (sceneWidth <= 0f || sceneHeight <= 0f) return@detectTapGestures
                    val baseY = sceneHeight - 6.dp.toPx()
                    val leftSafe = 395.dp.toPx()
                    // These insets and the 3.4 dp snowman unit repeat the drawing code below. If
                    // the scene layout changes, this hit test must change with it, or taps will
                    // miss the snowman.
                    val rightSafe = (sceneWidth - 285.dp.toPx()).coerceAtLeast(leftSafe + 120.dp.toPx())
                    val sCenterX = leftSafe + (rightSafe - leftSafe) * 0.5f
                    val snowmanUnit = 3.4f.dp.toPx()
                    // The box reaches 6.5 units either side of centre, a little past the arms at
                    // 5.2 units. It reaches 17 units up, above the hat top at 15.6 units.
                    val hitLeft = sCenterX - snowmanUnit * 6.5f
                    val hitRight = sCenterX + snowmanUnit * 6.5f
                    val hitTop = baseY - snowmanUnit * 17f
                    val hitBottom = sceneHeight
                    if (offset.x < hitLeft || offset.x > hitRight || offset.y < hitTop || offset.y > hitBottom) return@detectTapGestures

                    clickCount++
                    squashFactor = 1f
                    val particleCount = if (clickCount >= 5) 26 else 14
                    val pixelSize = 2.6f.dp.toPx()
                    // Clamped to between 3 and 14 units above the base, so the burst starts on the
                    // snowman's body even when the tap lands below it.
                    val burstY = offset.y.coerceIn(baseY - snowmanUnit * 14f, baseY - snowmanUnit * 3f)
                    repeat(particleCount) { i ->
                        val angle = (-(Math.PI * 0.92) + Random.nextDouble() * Math.PI * 0.84).toFloat()
                        // pixelSize / 2.6 equals the density, so the 85 to 260 speed range is in
                        // dp per second.
                        val speed = (85f + Random.nextFloat() * 175f) *
                            (pixelSize / 2.6f)
                        val life = 0.42f + Random.nextFloat() * 0.35f
                        particles += SnowBurstParticle(
                            x = sCenterX + (Random.nextFloat() - 0.5f) * snowmanUnit * 3.5f,
                            y = burstY + (Random.nextFloat() - 0.5f) * snowmanUnit * 2.5f,
                            vx = cos(angle) * speed,
                            vy = sin(angle) * speed - 45f,
                            size = if (i % 3 == 0) pixelSize * 1.45f else pixelSize,
                            maxLife = life,
                            life = life,
                            bright = i % 2 == 0
                        )
                    }
                    // If the loop is already running, this changes nothing and the loop picks up
                    // the new particles from the shared list. Otherwise the change from false to
                    // true restarts the effect.
                    particlesRunning = true
                    particleTick++
                    if (clickCount >= 5) {
                        clickCount = 0
                        WinterEggAudio.playSfx("transition.wav")
                        WinterEasterEggState.triggerTransitionToGame()
                    } else WinterEggAudio.playSfx("snowman_click.wav")
                }
            }
    ) {
        // ── Static scene (cached via drawWithCache) ────────────────────────
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .drawWithCache {
                    // Stored so the tap handler can reuse the measured size. This block runs again
                    // whenever the size changes.
                    sceneSize = size
                    // ImageBitmap needs positive dimensions, so a zero-size layout still gets a
                    // 1×1 bitmap.
                    val drawW = size.width.roundToInt().coerceAtLeast(1)
                    val drawH = size.height.roundToInt().coerceAtLeast(1)
                    // The static scene is painted once into this bitmap; each draw only blits it
                    // until the cache is rebuilt.
                    val cached = ImageBitmap(drawW, drawH)
                    val cCanvas = Canvas(cached)
                    val scope = CanvasDrawScope()
                    scope.draw(this, layoutDirection, cCanvas, size) {
                        val w = size.width
                        val h = size.height
                        val u = 2.dp.toPx()
                        val gBase = h - 6.dp.toPx()

                        // ── Background: deep sky bands ──
                        drawRect(Color(0xFF0B182B), Offset.Zero, Size(w, h * 0.35f))
                        drawRect(Color(0xFF112440), Offset(0f, h * 0.35f), Size(w, h * 0.35f))
                        drawRect(Color(0xFF173257), Offset(0f, h * 0.7f), Size(w, h * 0.3f))

                        // ── Scattered pixel stars ──
                        for (i in 0 until 22) {
                            // Stars keep the same positions across runs. They stay in the top 52%
                            // of the height and snap to the 2 dp grid.
                            val tx = ((hash2(i, 7) and 0xFFFF) / 65535f) * w
                            val ty = ((hash2(i, 11) and 0xFFFF) / 65535f) * (h * 0.52f)
                            val starX = (tx / u).roundToInt() * u
                            val starY = (ty / u).roundToInt() * u
                            val sz = if (i % 4 == 0) u * 1.5f else u
                            drawRect(Color(0xCCFFF8D6.toInt()), Offset(starX, starY), Size(sz, sz))
                        }

                        // ── Pixel crescent moon ──
                        val mu = 1.6f.dp.toPx()
                        // Snapping to the moon unit keeps its 12×12 cells on one grid.
                        val mx = (w * 0.68f / mu).roundToInt() * mu
                        val my = (h * 0.11f / mu).roundToInt() * mu
                        // 12×12 pixel bitmap: H = solid halo, Y = bright interior, . = empty
                        val moonRows = listOf(
                            "....HHHH....",
                            "..HHHHHHHH..",
                            ".HHHYYYY....",
                            ".HHYYYY.....",
                            "HHYYYY......",
                            "HHYYY.......",
                            "HHYYY.......",
                            "HHYYYY......",
                            ".HHYYYY.....",
                            ".HHHYYYY....",
                            "..HHHHHHHH..",
                            "....HHHH...."
                        )
                        // Cells are 0.3 px larger than the step, so rounding opens no seams
                        // between them.
                        moonRows.forEachIndexed { row, rStr ->
                            rStr.forEachIndexed { col, ch ->
                                when (ch) {
                                    'H' -> drawRect(Color(0xFFFFF8D6), Offset(mx + col * mu, my + row * mu), Size(mu + 0.3f, mu + 0.3f))
                                    'Y' -> drawRect(Color(0xFFFFE57F), Offset(mx + col * mu, my + row * mu), Size(mu + 0.3f, mu + 0.3f))
                                }
                            }
                        }

                        // ── Distant stepped mountain range ──
                        val mountTint = Color(0xFF1B3559)
                        listOf(0.08f, 0.32f, 0.58f, 0.84f).forEach { xFrac ->
                            val peakX = (w * xFrac / u).roundToInt() * u
                            val peakW = (w * 0.22f / u).roundToInt() * u
                            for (tier in 0 until 5) {
                                // The five 4 dp tiers are 100, 82, 64, 46 and 28% of the peak
                                // width.
                                val tw = peakW * (1.0f - tier * 0.18f)
                                val th = 4.dp.toPx()
                                drawRect(mountTint, Offset(peakX - tw / 2f, gBase - (tier + 1) * th), Size(tw, th + 0.5f))
                            }
                        }

                        // ── Ground strip: snow block cap + solid snow body ──
                        drawRect(SnowShade, Offset(0f, gBase - u), Size(w, h - gBase + u))
                        drawRect(SnowWhite, Offset(0f, gBase), Size(w, h - gBase))

                        // Snow surface details — sine-wave pixel bumps
                        var bx = 0f
                        var bi = 0
                        val bumpStep = 2 * u
                        while (bx < w) {
                            // This truncates to 0..3 units and is 0 while sin is below -1/3. The
                            // pattern repeats about every 11.4 steps.
                            val wave = ((sin(bi * 0.55) + 1.0) * 1.5).toInt()
                            if (wave > 0) drawRect(SnowWhite, Offset(bx, gBase - wave * u), Size(bumpStep + 0.5f, wave * u))
                            bx += bumpStep
                            bi++
                        }

                        // Available middle band between the left and right insets
                        val leftInset = 395.dp.toPx()
                        // The band is at least 120 dp wide on narrow screens, so fractions of
                        // midWidth never go negative.
                        val rightInset = (w - 285.dp.toPx()).coerceAtLeast(leftInset + 120.dp.toPx())
                        val midWidth = rightInset - leftInset

                        // Cabin — left side
                        drawCabin(leftInset + midWidth * 0.03f, gBase, 1.85f.dp.toPx())

                        // Left forest cluster
                        drawFir(leftInset + midWidth * 0.20f, gBase, 2.3f.dp.toPx())
                        drawFir(leftInset + midWidth * 0.27f, gBase, 3.1f.dp.toPx())
                        drawFir(leftInset + midWidth * 0.37f, gBase, 2.8f.dp.toPx())

                        // Right forest cluster — gap between snowman and this group
                        drawFir(leftInset + midWidth * 0.62f, gBase, 3.3f.dp.toPx())

                        // Presents clustered together
                        drawGift(leftInset + midWidth * 0.68f, gBase, 13.dp.toPx(), 11.dp.toPx(),
                            Color(0xFFE03232), Color(0xFFFFD23D))
                        drawGift(leftInset + midWidth * 0.72f, gBase, 11.dp.toPx(), 9.dp.toPx(),
                            Color(0xFF22A6E0), Color(0xFFFFFFFF))
                        drawFir(leftInset + midWidth * 0.80f, gBase, 2.5f.dp.toPx())

                        // Right forest cluster — far right
                        drawFir(leftInset + midWidth * 0.88f, gBase, 3.1f.dp.toPx())
                        drawFir(leftInset + midWidth * 0.96f, gBase, 2.4f.dp.toPx())
                    }
                    onDrawBehind { drawImage(cached) }
                }
        )

        // Animated layers
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer()) {
            // Read the tick so this canvas redraws on every particle step
            @Suppress("UNUSED_EXPRESSION")
            particleTick
            val u = 2.dp.toPx()
            val gBase = size.height - 6.dp.toPx()

            // Snowman centered in the middle band
            val leftInset = 395.dp.toPx()
            val rightInset = (size.width - 285.dp.toPx()).coerceAtLeast(leftInset + 120.dp.toPx())
            val sCenterX = (leftInset + (rightInset - leftInset) * 0.50f)
            val snowmanUnit = 3.4f.dp.toPx()
            if (squashFactor > 0f) {
                // At squashFactor 1 the snowman is 16% wider and 18% shorter. Scaling about
                // (sCenterX, gBase) keeps its feet on the ground.
                val scX = 1f + 0.16f * squashFactor
                val scY = 1f - 0.18f * squashFactor
                withTransform({
                    scale(scX, scY, Offset(sCenterX, gBase))
                }) {
                    drawSnowman(sCenterX, gBase, snowmanUnit)
                }
            } else drawSnowman(sCenterX, gBase, snowmanUnit)

            for (p in particles) {
                // Alpha falls linearly with remaining life, so a particle fades out just as it is
                // removed.
                val alpha = (p.life / p.maxLife).coerceIn(0f, 1f)
                val pc = if (p.bright) Color.White.copy(alpha = alpha)
                    else Color(0xFFD8EEFF).copy(alpha = alpha)
                // Snap particle positions to pixel grid so they never sit between cells
                val px = (p.x / u).roundToInt() * u
                val py = (p.y / u).roundToInt() * u
                drawRect(pc, Offset(px, py), Size(p.size, p.size))
            }

        }
    }
}
