/*
 * Renders and drives a winter catching mini-game on Compose, plus the dialog shown once the game
 * is passed. Sprites are built from rows of characters, the cabin and fir scenery are painted
 * rectangle by rectangle, and the arena is redrawn every frame from MutableState holders and
 * snapshot lists that the caller owns. The read and write helpers wrap those holders,
 * resetAndStartRound puts them back to a fresh countdown, and drawWinterCatchScene reads them each
 * frame. The scene renderer also writes the canvas size back into the arena width and height
 * states, so other code sees the size from the latest draw. On claim, the reward dialog hands the
 * winter frame to QuestService for the selected instance.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Length of one round in seconds. resetAndStartRound loads it into the time-left state, and the
 * scene renderer takes elapsed time as this value minus the time left, so at the start of a round
 * the background snow begins from its phase offsets.
 */
internal const val ROUND_DURATION_SEC = 30f

internal const val TARGET_WIN_SCORE   = 500

/**
 * Mixes two integers into one scrambled Int: each coordinate is multiplied by a large odd constant
 * and the products are summed, then the value is twice xored with its own upper bits shifted down,
 * with a multiply between the two passes. Kotlin Int arithmetic wraps on overflow instead of
 * failing, and ushr shifts in zeros, so the sign bit reaches the low bits. The same (x, y) always
 * gives the same result, and the result may be negative.
 */
internal fun gameHash(x: Int, y: Int): Int {
    var h = x * 374761393 + y * 668265263 + 625341585
    h = (h xor (h ushr 13)) * 1274126177
    return h  xor (h ushr 16)
}

// ── Sprites ──────────────────────────────────────────────────────────────────

/**
 * Создаёт [ImageBitmap] из списка строк (одна строка на ряд пикселей),
 * сопоставляя через [palette] каждый символ с [Color].
 * Ширина равна длине самой длинной строки (1, если список пуст).
 * Символы, которых нет в [palette], считаются прозрачными (null).
 */
internal fun buildPixelSprite(rows: List<String>, palette: Map<Char, Color>): ImageBitmap {
    // One bitmap pixel per character. For example, rows "ab" and "c" give a 2x2 bitmap, and
    // position (1,1) is never painted because that row is shorter.
    val h   = rows.size
    val w   = rows.maxOfOrNull { it.length } ?: 1
    val bmp = ImageBitmap(w, h)
    val can = Canvas(bmp)
    // Anti-aliasing is off so each 1x1 rectangle fills exactly one pixel with hard edges, and the
    // sprites stay crisp when drawn enlarged with FilterQuality.None.
    val pnt = Paint().also { it.isAntiAlias = false }
    rows.forEachIndexed { y, row ->
        row.forEachIndexed { x, char ->
            palette[char]?.let { color ->
                pnt.color = color
                // Each mapped character paints the unit square from (x, y) to (x+1, y+1). Unmapped
                // characters, and positions past the end of a short row, are left as the bitmap's
                // initial contents.
                can.drawRect(x.toFloat(), y.toFloat(), x + 1f, y + 1f, pnt)
            }
        }
    }
    return bmp
}

/**
 * Paints a log cabin whose left edge is at x and whose bottom is at baseY, with one unit equal to
 * u pixels. The body is 26 by 14 units. Seams, chimney, roof, door and windows are painted back to
 * front, so later rectangles cover earlier ones.
 */
internal fun drawVillageCabin(drawScope: DrawScope, x: Float, baseY: Float, u: Float) = with(drawScope) {
    val w = 26f * u
    val h = 14f * u
    drawRect(Color(0xFF5E341C), Offset(x, baseY - h), Size(w, h))
    // Log seams on the walls
    for (r in 1 until 5) {
        // For r from 1 to 4, a seam 0.7 units thick is placed every 2.7 units down from the top of
        // the wall. With u = 2, the first seam starts 5.4 px below the top.
        drawRect(Color(0xFF3E2010), Offset(x, baseY - h + r * 2.7f * u), Size(w, u * 0.7f))
    }
    // Chimney with a snow cap and smoke puffs
    drawRect(Color(0xFF566070), Offset(x + w * 0.72f, baseY - h - 11f * u), Size(3.6f * u, 7f * u))
    // The snow cap is wider than the chimney (4.2 units against 3.6) and starts slightly further
    // left (0.70w against 0.72w), so it overhangs both sides.
    drawRect(Color(0xFFF4FAFF), Offset(x + w * 0.7f, baseY - h - 12f * u), Size(4.2f * u, u))
    // Two translucent smoke puffs rise above the cap; the higher one is larger and fainter.
    drawRect(Color(0x66DCEEFF), Offset(x + w * 0.75f, baseY - h - 15f * u), Size(2.5f * u, 2f * u))
    drawRect(Color(0x44DCEEFF), Offset(x + w * 0.81f, baseY - h - 18.5f * u), Size(3.2f * u, 2.2f * u))
    // Horizontal centre of the cabin; the roof steps and the door are centred on it.
    val cx = x + w * 0.5f
    // Stepped roof, each step topped with snow
    for (s in 0 until 9) {
        // Each of the 9 steps is 3.5 units narrower and 1.2 units higher than the one below. The
        // bottom step is w + 7u, overhanging the wall by 3.5 units on each side, and the top step
        // (s = 8) is 26 + 7 − 28 = 5 units wide.
        val rw = w + 7f * u - s * 3.5f * u
        val ry = baseY - h - (s + 1) * 1.2f * u
        drawRect(Color(0xFF381E0E), Offset(cx - rw * 0.5f, ry), Size(rw, 1.3f * u))
        // The snow strip sits 0.8 units above its step and is shifted half a unit left. It is
        // drawn after the step, so it covers the top of the step beneath it.
        drawRect(Color(0xFFF4FAFF), Offset(cx - rw * 0.5f - u * 0.5f, ry - u * 0.8f), Size(rw, u * 0.9f))
    }
    // Door and its handle
    drawRect(Color(0xFF331A0C), Offset(cx - 2.5f * u, baseY - 8.5f * u), Size(5f * u, 8.5f * u))
    // The handle sits on the right half of the door, 1.1 units right of centre and 4.2 units above
    // the base.
    drawRect(Color(0xFFFFD54F), Offset(cx + 1.1f * u, baseY - 4.2f * u), Size(u * 0.8f, u * 0.8f))
    // Lit windows with frames and crossbars
    listOf(x + 2.8f * u, x + w - 7.8f * u).forEach { wx ->
        val wy = baseY - 9.5f * u
        // Each window stacks four layers: a dark frame 0.6 units larger on every side, a yellow
        // pane, a paler highlight in the upper left, and then the crossbars on top. Panes start
        // 2.8 units from the left and 7.8 units from the right, so both 5-unit panes keep a
        // 2.8-unit margin to the wall edge.
        drawRect(Color(0xFF2B160A), Offset(wx - u * 0.6f, wy - u * 0.6f), Size(6.2f * u, 5.6f * u))
        drawRect(Color(0xFFFFD54F), Offset(wx, wy), Size(5f * u, 4.4f * u))
        drawRect(Color(0xFFFFF8C4), Offset(wx + u * 0.8f, wy + u * 0.8f), Size(2.2f * u, 1.8f * u))
        // The bar starts 2.2 units into the 5-unit pane and is 0.6 units wide, so its middle falls
        // at 2.5, the centre of the pane. The horizontal bar is centred the same way in the
        // 4.4-unit height.
        drawRect(Color(0xFF2B160A), Offset(wx + 2.2f * u, wy), Size(u * 0.6f, 4.4f * u))
        drawRect(Color(0xFF2B160A), Offset(wx, wy + 1.9f * u), Size(5f * u, u * 0.6f))
    }
}

/**
 * Paints a fir tree centred on cx, with its base at baseY and one unit equal to u pixels. When
 * decorated is true, it adds baubles and a star on top.
 */
internal fun drawDetailedFir(drawScope: DrawScope, cx: Float, baseY: Float, u: Float, decorated: Boolean) = with(drawScope) {
    // Trunk
    drawRect(Color(0xFF4F3018), Offset(cx - 2f * u, baseY - 4.5f * u), Size(4f * u, 4.5f * u))
    // Tiers as (width, vertical offset) in units
    val tiers = listOf(20f to 4f, 16f to 8.5f, 12.5f to 13f, 9f to 17f, 5.5f to 20.5f)
    // Tiers are drawn from the bottom up, each 5 units tall, with their bottom edge yOff units
    // above the base. The first tier (20 wide, 4 up) spans from baseY − 9u to baseY − 4u and
    // slightly overlaps the 4.5-unit trunk. The top tier reaches 25.5 units.
    tiers.forEachIndexed { idx, (tw, yOff) ->
        val w = tw * u
        val h = 5f * u
        val top = baseY - yOff * u - h
        drawRect(Color(0xFF114728), Offset(cx - w * 0.5f, top), Size(w, h))
        // Three shades are layered from the left edge: dark at full width, mid at 62 % and light
        // at 32 %, which lights the left side. A snow band 1.15 units thick is then painted over
        // the top.
        drawRect(Color(0xFF1E6E3E), Offset(cx - w * 0.5f, top), Size(w * 0.62f, h * 0.82f))
        drawRect(Color(0xFF2D9154), Offset(cx - w * 0.5f, top), Size(w * 0.32f, h * 0.6f))
        drawRect(Color(0xFFF4FAFF), Offset(cx - w * 0.5f, top), Size(w, u * 1.15f))
        // Baubles on the lower four tiers
        if (decorated && idx < 4) {
            // The first bauble's colour cycles by tier index mod 3: tiers 0 and 3 are red, tier 1
            // is yellow and tier 2 is cyan.
            val bCol = when (idx % 3) {
                0 -> Color(0xFFFF3B3B)
                1 -> Color(0xFFFFD600)
                else -> Color(0xFF29DCFF)
            }
            // Both baubles are placed at fractions of the tier width left and right of centre, so
            // they move inward on narrower tiers. The second bauble is always pink.
            drawRect(bCol, Offset(cx - w * 0.24f, top + h * 0.45f), Size(u * 1.4f, u * 1.4f))
            drawRect(Color(0xFFFF52C8), Offset(cx + w * 0.16f, top + h * 0.55f), Size(u * 1.4f, u * 1.4f))
        }
    }
    // Star on the top
    if (decorated) {
        // The star is a cross made of a 1.6x3.2 vertical bar and a 3.6x1.4 horizontal bar. It
        // spans 27.5 down to 24.3 units above the base, so it overlaps the top of the highest
        // tier, which ends at 25.5.
        val starY = baseY - 27.5f * u
        drawRect(Color(0xFFFFD600), Offset(cx - 0.8f * u, starY), Size(1.6f * u, 3.2f * u))
        drawRect(Color(0xFFFFD600), Offset(cx - 1.8f * u, starY + 0.9f * u), Size(3.6f * u, 1.4f * u))
    }
}

// Shows the reward dialog body for a passed winter mini-game: the gift icon,
// the congratulation texts, the framed cover and the claim button.
@Composable
fun WinterEasterEggRewardModal(
    onDismiss: () -> Unit
) {
    // remember keeps the loaded bitmap across recompositions. The null check below skips the icon
    // when loadBitmap returns nothing.
    val giftIconBmp = remember { ResourceService.loadBitmap("icons/winter_gift_icon.png") }
    val config = ConfigService.config
    // Falls back to the first instance when no instance matches the selected id. With no instances
    // at all, this is null, and both the cover path and the instance id passed on are null.
    val selectedInstance = config.instances.find { it.id == config.selectedInstanceId }
        ?: config.instances.firstOrNull()

    // A full-screen translucent scrim. The clickable with no action and no indication catches
    // clicks, so they do not reach the content underneath, and no ripple is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xC8040A14))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(
            modifier = Modifier.width(740.dp),
            contentPadding = 34.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    giftIconBmp?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            filterQuality = FilterQuality.None
                        )
                    }
                    Text(
                        text = "Мини-игра пройдена",
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    text = "Получена новогодняя рамка",
                    color = Color(0xFFD6E6F7),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // The preview shows the selected instance's icon already inside the winter frame
                // before the player claims it.
                FramedCoverImage(
                    coverPath = selectedInstance?.iconPath,
                    contentDescription = "Новогодняя",
                    modifier = Modifier.width(480.dp),
                    frameId = QuestService.winterSecretFrame.id
                )

                Spacer(modifier = Modifier.height(6.dp))

                // The frame is assigned before onDismiss runs, so the dialog closes only after
                // selectFrameForInstance returns.
                PixelButton(
                    text = "Получить",
                    onClick = {
                        QuestService.selectFrameForInstance(
                            selectedInstance?.id,
                            QuestService.winterSecretFrame.id
                        )
                        onDismiss()
                    },
                    modifier = Modifier.width(340.dp),
                    style = PixelButtonStyle.AMBER,
                    height = 66.dp,
                    fontSize = 22
                )
            }
        }
    }
}

// Read and write helpers for the screen's mutable state, and the routine that resets a round.

internal fun readPhase(phaseState: MutableState<GamePhase>): GamePhase = phaseState.value

/**
 * Every write goes through MutableState, so any composable or draw block that read the old value
 * is scheduled to recompose or redraw.
 */
internal fun writePhase(
    phaseState: MutableState<GamePhase>,
    phase: GamePhase
) {
    phaseState.value = phase
}

internal fun readCountdownLabel(countdownLabelState: MutableState<String>): String = countdownLabelState.value

internal fun writeCountdownLabel(
    countdownLabelState: MutableState<String>,
    label: String
) {
    countdownLabelState.value = label
}

internal fun readScore(scoreState: MutableState<Int>): Int = scoreState.value

internal fun writeScore(
    scoreState: MutableState<Int>,
    score: Int
) {
    scoreState.value = score
}

internal fun readLives(livesState: MutableState<Int>): Int = livesState.value

internal fun writeLives(
    livesState: MutableState<Int>,
    lives: Int
) {
    livesState.value = lives
}

internal fun readTimeLeftSec(timeLeftSecState: MutableState<Float>): Float = timeLeftSecState.value

internal fun writeTimeLeftSec(
    timeLeftSecState: MutableState<Float>,
    time: Float
) {
    timeLeftSecState.value = time
}

internal fun readGameOverReason(gameOverReasonState: MutableState<String>): String = gameOverReasonState.value

internal fun writeGameOverReason(
    gameOverReasonState: MutableState<String>,
    reason: String
) {
    gameOverReasonState.value = reason
}

internal fun readRoundSeed(roundSeedState: MutableState<Int>): Int = roundSeedState.value

internal fun writeRoundSeed(
    roundSeedState: MutableState<Int>,
    seed: Int
) {
    roundSeedState.value = seed
}

internal fun readArenaWidth(arenaWidthState: MutableState<Float>): Float = arenaWidthState.value

internal fun writeArenaWidth(
    arenaWidthState: MutableState<Float>,
    width: Float
) {
    arenaWidthState.value = width
}

internal fun readArenaHeight(arenaHeightState: MutableState<Float>): Float = arenaHeightState.value

internal fun writeArenaHeight(
    arenaHeightState: MutableState<Float>,
    height: Float
) {
    arenaHeightState.value = height
}

internal fun readPlayerX(playerXState: MutableState<Float>): Float = playerXState.value

internal fun writePlayerX(
    playerXState: MutableState<Float>,
    x: Float
) {
    playerXState.value = x
}

internal fun readPlayerTiltDeg(playerTiltDegState: MutableState<Float>): Float = playerTiltDegState.value

internal fun writePlayerTiltDeg(
    playerTiltDegState: MutableState<Float>,
    tilt: Float
) {
    playerTiltDegState.value = tilt
}

internal fun readCatchBounce(catchBounceState: MutableState<Float>): Float = catchBounceState.value

internal fun writeCatchBounce(
    catchBounceState: MutableState<Float>,
    value: Float
) {
    catchBounceState.value = value
}

internal fun readScreenShake(screenShakeState: MutableState<Float>): Float = screenShakeState.value

internal fun writeScreenShake(
    screenShakeState: MutableState<Float>,
    value: Float
) {
    screenShakeState.value = value
}

internal fun readUseMouseTarget(useMouseTargetState: MutableState<Boolean>): Boolean = useMouseTargetState.value

internal fun writeUseMouseTarget(
    useMouseTargetState: MutableState<Boolean>,
    value: Boolean
) {
    useMouseTargetState.value = value
}

internal fun readMouseTargetX(mouseTargetXState: MutableState<Float>): Float = mouseTargetXState.value

internal fun writeMouseTargetX(
    mouseTargetXState: MutableState<Float>,
    value: Float
) {
    mouseTargetXState.value = value
}

internal fun readMoveLeftPressed(moveLeftPressedState: MutableState<Boolean>): Boolean = moveLeftPressedState.value

internal fun writeMoveLeftPressed(
    moveLeftPressedState: MutableState<Boolean>,
    value: Boolean
) {
    moveLeftPressedState.value = value
}

internal fun readMoveRightPressed(moveRightPressedState: MutableState<Boolean>): Boolean = moveRightPressedState.value

internal fun writeMoveRightPressed(
    moveRightPressedState: MutableState<Boolean>,
    value: Boolean
) {
    moveRightPressedState.value = value
}

internal fun readDamageFlashAlpha(damageFlashAlphaState: MutableState<Float>): Float = damageFlashAlphaState.value

internal fun writeDamageFlashAlpha(
    damageFlashAlphaState: MutableState<Float>,
    value: Float
) {
    damageFlashAlphaState.value = value
}

internal fun readFrameTick(frameTickState: MutableState<Long>): Long = frameTickState.value

internal fun writeFrameTick(
    frameTickState: MutableState<Long>,
    value: Long
) {
    frameTickState.value = value
}

internal fun readWorldGiftVisible(worldGiftVisibleState: MutableState<Boolean>): Boolean = worldGiftVisibleState.value

internal fun writeWorldGiftVisible(
    worldGiftVisibleState: MutableState<Boolean>,
    value: Boolean
) {
    worldGiftVisibleState.value = value
}

/**
 * Returns every piece of round state to its starting values: no entities or particles, score 0, 3
 * lives, the full ROUND_DURATION_SEC, all effects at 0, the gift hidden and the phase set to
 * COUNTDOWN. The seed is raised by one from its current value, so each call gives a different seed
 * from the previous round. At Int.MAX_VALUE, the increment wraps to Int.MIN_VALUE.
 */
internal fun resetAndStartRound(
    entities: SnapshotStateList<FallingEntity>,
    particles: SnapshotStateList<GameParticle>,
    scoreState: MutableState<Int>,
    livesState: MutableState<Int>,
    timeLeftSecState: MutableState<Float>,
    damageFlashAlphaState: MutableState<Float>,
    catchBounceState: MutableState<Float>,
    screenShakeState: MutableState<Float>,
    worldGiftVisibleState: MutableState<Boolean>,
    phaseState: MutableState<GamePhase>,
    roundSeedState: MutableState<Int>
) {
    // The lists are emptied before the phase changes, so the countdown never draws leftovers from
    // the previous round.
    entities.clear()
    particles.clear()
    writeScore(scoreState, 0)
    writeLives(livesState, 3)
    writeTimeLeftSec(timeLeftSecState, ROUND_DURATION_SEC)
    writeDamageFlashAlpha(damageFlashAlphaState, 0f)
    writeCatchBounce(catchBounceState, 0f)
    writeScreenShake(screenShakeState, 0f)
    writeWorldGiftVisible(worldGiftVisibleState, false)
    writePhase(phaseState, GamePhase.COUNTDOWN)
    writeRoundSeed(roundSeedState, readRoundSeed(roundSeedState) + 1)
}

// Per-frame drawing of the arena: snow, the player snowman, gifts, falling items,
// particles and the damage flash.
internal fun drawWinterCatchScene(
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
    drawScope: DrawScope
) {
    // Reading the tick first makes every new frame redraw the canvas.
    val frameTick = frameTickState.value
    // The arena size states are written only when they differ from the current canvas size. Before
    // the first draw, they hold whatever initial value the caller gave them.
    val arenaW = arenaWidthState.value
    val arenaH = arenaHeightState.value
    val w = drawScope.size.width
    val h = drawScope.size.height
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
        // Background snow and particles snap to this 4 px grid.
        val pixel = 4f
        // The ground line is 62 px above the bottom of the canvas; the snowman and the big gift
        // stand on it.
        val groundY = h - 62f

        // The shake offset follows sine and cosine of the frame tick, scaled by screenShake. At
        // 0.5, x moves up to 6 px and y up to 4 px; at 0, no translate is applied.
        val shakePixelX = if (screenShake > 0f) sin(frameTick * 1.9f) * 12f * screenShake else 0f
        val shakePixelY = if (screenShake > 0f) cos(frameTick * 2.5f) * 8f * screenShake else 0f

        // Only the arena contents inside this block shake. The damage flash is drawn after the
        // block, so it stays fixed to the canvas.
        drawScope.withTransform({
            if (shakePixelX != 0f || shakePixelY != 0f) {
                translate(shakePixelX, shakePixelY)
            }
        }) {
            // The cached background is stretched to the current canvas size, whatever its own
            // pixel size.
            drawImage(
                image = cachedArenaBg,
                dstSize = IntSize(w.roundToInt(), h.roundToInt()),
                filterQuality = FilterQuality.None
            )

            // Elapsed round time, sped up 1.45 times. With 10 s left, this gives (30 − 10) × 1.45
            // = 29. Because it comes from timeLeftSec, the snow freezes whenever the timer stops
            // and jumps back when a round resets.
            val time = (ROUND_DURATION_SEC - timeLeftSec) * 1.45f

            for (snow in bgSnow) {
                // The fall position wraps modulo groundY + 12, so a flake starts again at the top
                // once it is 12 px below the ground line.
                val snowY = (time * snow.speed + snow.phase * 24f) % (groundY + 12f)
                val snowX = (snow.xFrac * w + sin(time * 1.4f + snow.phase) * 26f * snow.windMul + time * 16f * snow.windMul) % w
                // snowX can be negative when the sine or the wind term is negative, and Kotlin's %
                // keeps the sign of the dividend. Adding w and applying % again brings it into [0,
                // w); for example, −30 with w = 800 becomes 770.
                val wrappedSnowX = (snowX + w) % w
                val size = pixel * snow.sizeMul

                // Positions are rounded to the pixel grid. For example, x = 13 becomes round(3.25)
                // × 4 = 12.
                drawRect(
                    color = Color(0xCCFFFFFF),
                    topLeft = Offset((wrappedSnowX / pixel).roundToInt().toFloat() * pixel, (snowY / pixel).roundToInt().toFloat() * pixel),
                    size = Size(size, size)
                )
            }

            val snowmanBmp = WinterGameSprites.playerSnowman
            val pxSize = 4
            val pw = snowmanBmp.width * pxSize
            val ph = snowmanBmp.height * pxSize

            // Squash and stretch: at catchBounce 1, the snowman is 12 % wider and 10 % shorter.
            // Both the rotation and the scale pivot on the feet at (playerX, groundY), so the
            // snowman stays on the ground.
            val bounceScaleX = 1f + 0.12f * catchBounce
            val bounceScaleY = 1f - 0.1f * catchBounce

            withTransform({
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

            // The big gift stands at 86 % of the arena width, with a soft glow drawn behind it
            // first.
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
                // The lid's top edge is placed above the base and then lowered by 22 px, so the
                // lid overlaps the upper part of the box.
                drawImage(
                    image = lidBmp,
                    dstOffset = IntOffset((giftX - lw / 2f).roundToInt(), (groundY - bh - lh + 22f).roundToInt()),
                    dstSize = IntSize(lw, lh),
                    filterQuality = FilterQuality.None
                )
            }

            // Each entity is drawn 4x, centred on its (x, y). A gold star gets its glow drawn
            // first, so the glow sits behind the sprite.
            for (ent in entities) {
                // The when is used as an expression, so it must cover every FallingKind; adding a
                // new kind stops compilation here until it has a sprite.
                val bmp = when (ent.kind) {
                    FallingKind.GIFT_RED -> WinterGameSprites.giftRed
                    FallingKind.GIFT_BLUE -> WinterGameSprites.giftBlue
                    FallingKind.GIFT_GREEN -> WinterGameSprites.giftGreen
                    FallingKind.STAR_GOLD -> WinterGameSprites.starGold
                    FallingKind.HAZARD_ICICLE -> WinterGameSprites.hazardIcicle
                    FallingKind.HAZARD_COAL -> WinterGameSprites.hazardCoal
                }
                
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
                // Opacity fades linearly with remaining life: 0.3 of 0.6 gives 0.5. coerceIn keeps
                // values outside the range of 0 to 1 from reaching the colour.
                val alpha = (part.life / part.maxLife).coerceIn(0f, 1f)
                drawRect(
                    color = part.color.copy(alpha = alpha),
                    topLeft = Offset((part.x / pixel).roundToInt().toFloat() * pixel, (part.y / pixel).roundToInt().toFloat() * pixel),
                    size = Size(part.size, part.size)
                )
            }
        }

        // The red overlay covers the whole canvas at damageFlashAlpha and is drawn last, on top of
        // everything else.
        if (damageFlashAlpha > 0f) {
            drawScope.drawRect(
                color = Color(0xFFFF2E2E).copy(alpha = damageFlashAlpha),
                topLeft = Offset.Zero,
                size = drawScope.size
            )
        }
}
