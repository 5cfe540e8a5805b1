package com.pririno.ui.easteregg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Per-frame drawing of the arena: snow, the player snowman, gifts, falling items,
// particles and the damage flash.
private fun drawWinterCatchScene(
    frameTickState: MutableState<Long>,
    arenaWidthState: MutableState<Float>,
    arenaHeightState: MutableState<Float>,
    screenShakeState: MutableState<Float>,
    cachedArenaBg: ImageBitmap,
    bgSnow: List<BgSnowflake>,
    entities: SnapshotStateList<FallingEntity>,
    particles: SnapshotStateList<GameParticle>,
    timeLeftSecState: MutableState<Float>,
    catchBounceState: MutableState<Float>,
    playerTiltDegState: MutableState<Float>,
    playerXState: MutableState<Float>,
    worldGiftVisibleState: MutableState<Boolean>,
    damageFlashAlphaState: MutableState<Float>,
    canvas: androidx.compose.ui.graphics.drawscope.DrawScope
) {
    // Reading the tick first makes every new frame redraw the canvas.
    val frameTick = frameTickState.value
    val arenaW = arenaWidthState.value
    val arenaH = arenaHeightState.value
    val w = canvas.size.width
    val h = canvas.size.height
        // The canvas size is written back to the arena state only when it differs, so the state
        // holds the size actually drawn.
        if (w != arenaW || h != arenaH) {
        arenaWidthState.value = w
        arenaHeightState.value = h
    }
    val screenShake = screenShakeState.value
    val timeLeftSec = timeLeftSecState.value
    val catchBounce = catchBounceState.value
    val playerTiltDeg = playerTiltDegState.value
    val playerX = playerXState.value
    val worldGiftVisible = worldGiftVisibleState.value
    val damageFlashAlpha = damageFlashAlphaState.value
        val pixel = 4f
        val groundY = h - 62f

        // The shake phase comes from frameTick, and its amplitude scales with screenShake, up to
        // 12 px horizontally and 8 px vertically at a shake of 1.
        val shakePixelX = if (screenShake > 0f) sin(frameTick * 1.9f) * 12f * screenShake else 0f
        val shakePixelY = if (screenShake > 0f) cos(frameTick * 2.5f) * 8f * screenShake else 0f

        canvas.withTransform({
            if (shakePixelX != 0f || shakePixelY != 0f) {
                translate(shakePixelX, shakePixelY)
            }
        }) {
            drawImage(
                image = cachedArenaBg,
                dstSize = IntSize(w.roundToInt(), h.roundToInt()),
                filterQuality = FilterQuality.None
            )

            // Snow moves with elapsed round time, not frameTick, so it stops whenever timeLeftSec
            // stops changing. With 10 s left, time = 20 * 1.45 = 29.
            val time = (30f - timeLeftSec) * 1.45f

            for (snow in bgSnow) {
                // Flakes wrap over groundY + 12, so each one restarts at the top once it passes
                // just below the ground line.
                val snowY = (time * snow.speed + snow.phase * 24f) % (groundY + 12f)
                val snowX = (snow.xFrac * w + sin(time * 1.4f + snow.phase) * 26f * snow.windMul + time * 16f * snow.windMul) % w
                // Kotlin's % keeps the dividend's sign, so a negative snowX (the sine or wind term
                // pulls it below zero) is wrapped back into 0 until w; for example, with w = 400,
                // -10 becomes 390. A single + w is enough because snowX is already within -w and
                // w.
                val snowX2 = (snowX + w) % w
                val size = pixel * snow.sizeMul

                drawRect(
                    color = Color(0xCCFFFFFF),
                    topLeft = Offset((snowX2 / pixel).roundToInt().toFloat() * pixel, (snowY / pixel).roundToInt().toFloat() * pixel),
                    size = Size(size, size)
                )
            }

            val snowmanBmp = WinterGameSprites.playerSnowman
            val pxSize = 4
            val pw = snowmanBmp.width * pxSize
            val ph = snowmanBmp.height * pxSize

            val bounceScaleX = 1f + 0.12f * catchBounce
            val bounceScaleY = 1f - 0.1f * catchBounce

            withTransform({
                // Both transforms pivot on the snowman's base at (playerX, groundY), so tilt and
                // squash keep its feet in place. A catchBounce of 1 draws it 1.12 wide by 0.9
                // tall.
                rotate(playerTiltDeg, pivot = Offset(playerX, groundY))
                scale(bounceScaleX, bounceScaleY, pivot = Offset(playerX, groundY))
            }) {
                drawImage(
                    image = snowmanBmp,
                    dstOffset = IntOffset((playerX - pw / 2f).roundToInt(), (groundY - ph + 8f).roundToInt()),
                    dstSize = IntSize(pw, ph),
                    filterQuality = FilterQuality.None
                )
            }

            if (worldGiftVisible) {
                val giftX = w * 0.86f

                val baseBmp = WinterGameSprites.bigGiftBoxBase
                val lidBmp = WinterGameSprites.bigGiftBoxLid
                val bigPixel = 4
                val bw = baseBmp.width * bigPixel
                val bh = baseBmp.height * bigPixel
                val lw = lidBmp.width * bigPixel
                val lh = lidBmp.height * bigPixel

                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0x55FFE047), Color.Transparent),
                        center = Offset(giftX, groundY - 40f),
                        radius = 95f
                    ),
                    radius = 95f,
                    center = Offset(giftX, groundY - 40f)
                )

                drawImage(
                    image = baseBmp,
                    dstOffset = IntOffset((giftX - bw / 2f).roundToInt(), (groundY - bh + 8f).roundToInt()),
                    dstSize = IntSize(bw, bh),
                    filterQuality = FilterQuality.None
                )
                drawImage(
                    image = lidBmp,
                    dstOffset = IntOffset((giftX - lw / 2f).roundToInt(), (groundY - bh - lh + 22f).roundToInt()),
                    dstSize = IntSize(lw, lh),
                    filterQuality = FilterQuality.None
                )
            }

            for (ent in entities) {
                val bmp = when (ent.kind) {
                    FallingKind.GIFT_RED -> WinterGameSprites.giftRed
                    FallingKind.GIFT_BLUE -> WinterGameSprites.giftBlue
                    FallingKind.GIFT_GREEN -> WinterGameSprites.giftGreen
                    FallingKind.STAR_GOLD -> WinterGameSprites.starGold
                    FallingKind.HAZARD_ICICLE -> WinterGameSprites.hazardIcicle
                    FallingKind.HAZARD_COAL -> WinterGameSprites.hazardCoal
                }
                
                // The glow is drawn before the sprite so it stays behind it.
                if (ent.kind == FallingKind.STAR_GOLD) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(Color(0x55FFE047), Color.Transparent),
                            center = Offset(ent.x, ent.y),
                            radius = 44f
                        ),
                        radius = 44f,
                        center = Offset(ent.x, ent.y)
                    )
                }

                val pxS = 4
                val iw = bmp.width * pxS
                val ih = bmp.height * pxS
                drawImage(
                    image = bmp,
                    dstOffset = IntOffset((ent.x - iw / 2f).roundToInt(), (ent.y - ih / 2f).roundToInt()),
                    dstSize = IntSize(iw, ih),
                    filterQuality = FilterQuality.None
                )
            }

            for (part in particles) {
                // Particles fade linearly as life runs down, and coerceIn keeps alpha valid if
                // life leaves 0 to maxLife.
                val alpha = (part.life / part.maxLife).coerceIn(0f, 1f)
                drawRect(
                    color = part.color.copy(alpha = alpha),
                    topLeft = Offset((part.x / pixel).roundToInt().toFloat() * pixel, (part.y / pixel).roundToInt().toFloat() * pixel),
                    size = Size(part.size, part.size)
                )
            }
        }

        // The flash is drawn outside the shake transform, so it always covers the whole canvas.
        if (damageFlashAlpha > 0f) {
            canvas.drawRect(
                color = Color(0xFFFF2E2E).copy(alpha = damageFlashAlpha),
                topLeft = Offset.Zero,
                size = canvas.size
            )
        }
}
