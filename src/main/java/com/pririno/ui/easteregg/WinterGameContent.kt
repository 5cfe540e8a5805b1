/*
 * Runs a catch-the-falling-items game and its victory cutscene as one Compose screen.
 * WinterGameContent keeps all game state in remembered states, snapshot lists and Animatables. An
 * endless frame loop passes that state, with the frame time, to updateWinterCatchFrame, which
 * moves the snowman, spawns items from the round seed, resolves catches and hits and changes the
 * phase. Effects keyed on the round seed and on the phase run the countdown and the cutscene
 * steps. Key and pointer handlers only set held-key flags or the mouse target, or call
 * startGiftOpeningSequence. What is drawn follows the phase: the scene over a cached backdrop,
 * then letterbox, HUD, intro, gift close-up, game-over panel and a top flash and fade layer.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.service.WinterEggAudio
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

// The snowman sprite is 18 pixels wide at 4 px each; an item is caught within 56 px of its centre.
private const val PLAYER_HALF_WIDTH = 36f
private const val CATCH_HALF_WIDTH = 56f
/**
 * A gift of any colour scores GIFT_POINTS and a gold star STAR_POINTS, while hazards never change
 * the score, only the lives.
 */
private const val GIFT_POINTS = 20
private const val STAR_POINTS = 50

/**
 * Phases in which the gift close-up overlay is composed. The prompt, the reward column and its
 * button each narrow this set further.
 */
private val GIFT_SEQUENCE_PHASES = setOf(
    GamePhase.GIFT_CLOSED, GamePhase.GIFT_SETTLING, GamePhase.GIFT_UNBOXING,
    GamePhase.REWARD_REVEALED, GamePhase.EXITING_VICTORY
)

/** Items dropped by the time [elapsedSec] of a round: 1.5 per second at first, 0.06 more each second. */
private fun spawnCountAt(elapsedSec: Float): Int = (1.5f * elapsedSec + 0.03f * elapsedSec * elapsedSec).toInt()

/** The [index]th item of a round; its kind, column and speed all come from the round seed. */
private fun spawnFallingEntity(seed: Int, index: Int, arenaW: Float, arenaH: Float, elapsedSec: Float): FallingEntity {
    // The offsets index*3, +1 and +2 give each item three separate 16-bit rolls from the one round
    // seed, each scaled to 0..1.
    val roll = (gameHash(seed, index * 3) and 0xFFFF) / 65535f
    val xRoll = (gameHash(seed, index * 3 + 1) and 0xFFFF) / 65535f
    val vRoll = (gameHash(seed, index * 3 + 2) and 0xFFFF) / 65535f
    // The cut points give 18% each to red, blue and green gifts, 8% to stars, 20% to icicles and
    // 18% to coal. For example, a roll of 0.58 is a star.
    val kind = when {
        roll < 0.18f -> FallingKind.GIFT_RED
        roll < 0.36f -> FallingKind.GIFT_BLUE
        roll < 0.54f -> FallingKind.GIFT_GREEN
        roll < 0.62f -> FallingKind.STAR_GOLD
        roll < 0.82f -> FallingKind.HAZARD_ICICLE
        else -> FallingKind.HAZARD_COAL
    }
    // Items start at least 60 px in from each side. If the arena is narrower than 120 px the span
    // is clamped to 0 and every item falls at x = 60.
    val margin = 60f
    // Items fall faster as the round goes on: half as fast again by its end.
    val speed = arenaH * (0.22f + vRoll * 0.12f) * (1f + elapsedSec / 60f)
    // Example: arenaH 600, vRoll 0.5 at 30 s gives 600 × 0.28 × 1.5 = 252 px/s. Items start 40 px
    // above the top and drift sideways by up to ±20 px/s. Icicles fall 25% faster and never sway,
    // while other kinds sway 18..48 px.
    return FallingEntity(
        x = margin + xRoll * (arenaW - margin * 2f).coerceAtLeast(0f),
        y = -40f,
        vy = if (kind == FallingKind.HAZARD_ICICLE) speed * 1.25f else speed,
        vxDrift = (vRoll - 0.5f) * 40f,
        swayAmp = if (kind == FallingKind.HAZARD_ICICLE) 0f else 18f + xRoll * 30f,
        phaseOffset = roll * 6.28f,
        kind = kind
    )
}

/**
 * Sends count particles from one point in random directions at 120..340 px/s, with an extra 140
 * px/s upward kick. Every third particle is 8 px and the rest 4 px. Life is 0.4..0.8 s, and
 * maxLife keeps the starting value.
 */
private fun burstParticles(particles: SnapshotStateList<GameParticle>, x: Float, y: Float, color: Color, count: Int) {
    repeat(count) {
        val angle = Random.nextFloat() * 2f * PI.toFloat()
        val speed = 120f + Random.nextFloat() * 220f
        val life = 0.4f + Random.nextFloat() * 0.4f
        particles += GameParticle(
            x = x,
            y = y,
            vx = cos(angle) * speed,
            vy = sin(angle) * speed - 140f,
            size = if (it % 3 == 0) 8f else 4f,
            life = life,
            maxLife = life,
            color = color
        )
    }
}

/**
 * Burst colour for each kind. The when has no else, so a new FallingKind will not compile until it
 * gets a colour here.
 */
private fun FallingKind.burstColor(): Color = when (this) {
    FallingKind.GIFT_RED -> Color(0xFFF24E4E)
    FallingKind.GIFT_BLUE -> Color(0xFF4CB3FF)
    FallingKind.GIFT_GREEN -> Color(0xFF4ED46E)
    FallingKind.STAR_GOLD -> Color(0xFFFFE566)
    FallingKind.HAZARD_ICICLE -> Color(0xFF66D5FF)
    FallingKind.HAZARD_COAL -> Color(0xFF4E444A)
}

/**
 * One frame of the game: effects fade, particles fly and the snowman moves (keys take over from
 * the mouse). While PLAYING the round runs: time, drops, catches and hits, then its end: no lives
 * left or time up is GAME_OVER, reaching TARGET_WIN_SCORE starts the victory CUTSCENE.
 */
internal fun updateWinterCatchFrame(
    dt: Float,
    entities: SnapshotStateList<FallingEntity>,
    particles: SnapshotStateList<GameParticle>,
    phaseState: MutableState<GamePhase>,
    scoreState: MutableState<Int>,
    livesState: MutableState<Int>,
    timeLeftSecState: MutableState<Float>,
    gameOverReasonState: MutableState<String>,
    roundSeedState: MutableState<Int>,
    arenaWidthState: MutableState<Float>,
    arenaHeightState: MutableState<Float>,
    playerXState: MutableState<Float>,
    playerTiltDegState: MutableState<Float>,
    catchBounceState: MutableState<Float>,
    screenShakeState: MutableState<Float>,
    useMouseTargetState: MutableState<Boolean>,
    mouseTargetXState: MutableState<Float>,
    moveLeftPressedState: MutableState<Boolean>,
    moveRightPressedState: MutableState<Boolean>,
    damageFlashAlphaState: MutableState<Float>,
    frameTickState: MutableState<Long>
) {
    // frameTick rises by one on every call in every phase, and it is also handed to
    // drawWinterCatchScene.
    writeFrameTick(frameTickState, readFrameTick(frameTickState) + 1)
    // Effects decay linearly: a catch bounce of 1 is gone after 0.2 s, a full shake after about
    // 0.33 s, and the 0.55 damage flash after about 0.37 s.
    writeCatchBounce(catchBounceState, (readCatchBounce(catchBounceState) - dt * 5f).coerceAtLeast(0f))
    writeScreenShake(screenShakeState, (readScreenShake(screenShakeState) - dt * 3f).coerceAtLeast(0f))
    writeDamageFlashAlpha(damageFlashAlphaState, (readDamageFlashAlpha(damageFlashAlphaState) - dt * 1.5f).coerceAtLeast(0f))
    // The loop walks backwards so removeAt(i) does not shift entries still to be visited. Gravity
    // adds 520 px/s² to each particle's fall speed, and particles keep moving outside PLAYING too.
    for (i in particles.lastIndex downTo 0) {
        val p = particles[i]
        p.x += p.vx * dt
        p.y += p.vy * dt
        p.vy += 520f * dt
        p.life -= dt
        if (p.life <= 0f) particles.removeAt(i)
    }

    // The arena size is known after the first draw.
    val w = readArenaWidth(arenaWidthState)
    val h = readArenaHeight(arenaHeightState)
    // Until both sizes are written, only the effect decay and the particles above advance; the
    // player and the round wait.
    if (w <= 0f || h <= 0f) return
    // Matches the ground line that buildRichWinterArenaBackground paints at 62 px above the
    // bottom, so catches line up with the painted ground.
    val groundY = h - 62f
    val phase = readPhase(phaseState)
    // A playerX of 0 or less means the snowman is not placed yet, so it starts at mid-width.
    val oldX = readPlayerX(playerXState).takeIf { it > 0f } ?: (w * 0.5f)
    // Keys move the snowman at 0.6 of the arena width per second. For example, 1000 px wide gives
    // 600 px/s, so crossing takes under 2 s.
    val speed = w * 0.6f
    var x = oldX
    when (phase) {
        GamePhase.COUNTDOWN, GamePhase.PLAYING -> {
            // dir is +1, -1 or 0. Holding both keys cancels out and falls through to mouse
            // following.
            val dir = (if (readMoveRightPressed(moveRightPressedState)) 1 else 0) -
                (if (readMoveLeftPressed(moveLeftPressedState)) 1 else 0)
            if (dir != 0) {
                // A key press turns mouse following off until the pointer moves to a new x.
                writeUseMouseTarget(useMouseTargetState, false)
                x += dir * speed * dt
            } else if (readUseMouseTarget(useMouseTargetState)) {
                // Mouse following moves at most 1.6 times key speed per frame, so the snowman
                // glides toward the pointer instead of jumping.
                val step = speed * 1.6f * dt
                x += (readMouseTargetX(mouseTargetXState) - x).coerceIn(-step, step)
            }
            // Keeps the sprite inside the arena. The inner coerceAtLeast stops coerceIn from
            // throwing when the arena is narrower than 72 px.
            x = x.coerceIn(PLAYER_HALF_WIDTH, (w - PLAYER_HALF_WIDTH).coerceAtLeast(PLAYER_HALF_WIDTH))
        }
        GamePhase.WALK_TO_GIFT -> {
            // The snowman walks up to the gift standing at 0.86 of the width.
            val target = w * 0.86f - 120f
            // The walk runs at 260 px/s and the clamp lands exactly on the target. Within 0.5 px
            // the phase becomes GIFT_CLOSED, which the phase effect then reacts to.
            val step = 260f * dt
            x += (target - x).coerceIn(-step, step)
            if (abs(target - x) < 0.5f) writePhase(phaseState, GamePhase.GIFT_CLOSED)
        }
        else -> {}
    }
    writePlayerX(playerXState, x)
    // The snowman leans into its movement, up to 10 degrees, and straightens up when it stops.
    val targetTilt = if (dt > 0f) ((x - oldX) / (speed * dt)).coerceIn(-1f, 1f) * 10f else 0f
    val tilt = readPlayerTiltDeg(playerTiltDegState)
    // Eases toward the target tilt by 12 × dt of the gap, capped at the whole gap. At 60 fps that
    // is about 20% per frame.
    writePlayerTiltDeg(playerTiltDegState, tilt + (targetTilt - tilt) * (dt * 12f).coerceAtMost(1f))

    // Everything below runs only while PLAYING. During the countdown the snowman can move, but
    // nothing falls and the clock does not run.
    if (phase != GamePhase.PLAYING) return

    val timeBefore = readTimeLeftSec(timeLeftSecState)
    // The remaining time never goes below 0, and elapsed is taken from the clamped value so the
    // last spawn count stays within the round.
    val timeAfter = (timeBefore - dt).coerceAtLeast(0f)
    writeTimeLeftSec(timeLeftSecState, timeAfter)
    val elapsed = ROUND_DURATION_SEC - timeAfter
    // Spawns every index between the cumulative counts before and after this frame, so the rate
    // holds at any frame rate. For example, going from 9.9 s to 10.0 s moves the count from 17 to
    // 18, so item 17 spawns.
    for (n in spawnCountAt(ROUND_DURATION_SEC - timeBefore) until spawnCountAt(elapsed)) {
        // Each item's speed is fixed from the elapsed time at the moment it spawns.
        entities += spawnFallingEntity(readRoundSeed(roundSeedState), n, w, h, elapsed)
    }

    // Another backwards loop, so removals do not skip entries. Entity fields are updated in place.
    for (i in entities.lastIndex downTo 0) {
        val ent = entities[i]
        ent.y += ent.vy * dt
        // Sideways motion is drift plus a cosine sway keyed on height, so an item weaves as it
        // falls. Icicles have swayAmp 0 and only drift.
        ent.x += (ent.vxDrift + cos(ent.y * 0.02f + ent.phaseOffset) * ent.swayAmp) * dt
        // Caught when the item reaches the snowman's body, from its hat down to its lower ball.
        val caught = abs(ent.x - x) < CATCH_HALF_WIDTH && ent.y > groundY - 110f && ent.y < groundY - 10f
        if (caught) {
            entities.removeAt(i)
            burstParticles(particles, ent.x, ent.y, ent.kind.burstColor(), 14)
            // Icicles and coal cost a life and set the red flash and a full shake, but they add
            // nothing to the score.
            if (ent.kind == FallingKind.HAZARD_ICICLE || ent.kind == FallingKind.HAZARD_COAL) {
                writeLives(livesState, readLives(livesState) - 1)
                writeDamageFlashAlpha(damageFlashAlphaState, 0.55f)
                writeScreenShake(screenShakeState, 1f)
                WinterEggAudio.playSfx("hit_hazard.wav")
            } else {
                val star = ent.kind == FallingKind.STAR_GOLD
                writeScore(scoreState, readScore(scoreState) + if (star) STAR_POINTS else GIFT_POINTS)
                writeCatchBounce(catchBounceState, 1f)
                WinterEggAudio.playSfx(if (star) "catch_star.wav" else "catch_gift.wav")
            }
        } else if (ent.y > groundY + 30f) {
            // Missed items just fall past the ground.
            entities.removeAt(i)
        }
    }

    when {
        // The order sets priority. Losing the last life beats reaching the target in the same
        // frame, and reaching the target beats time running out.
        readLives(livesState) <= 0 -> {
            // The reason text reaches the game-over panel through gameOverReasonState.
            writeGameOverReason(gameOverReasonState, "Жизни закончились!\nОчки: ${readScore(scoreState)} из $TARGET_WIN_SCORE")
            writePhase(phaseState, GamePhase.GAME_OVER)
        }
        readScore(scoreState) >= TARGET_WIN_SCORE -> {
            // Items still falling are cleared so none are drawn during the cutscene. Particles are
            // left to finish.
            entities.clear()
            writePhase(phaseState, GamePhase.CUTSCENE)
        }
        timeAfter <= 0f -> {
            writeGameOverReason(gameOverReasonState, "Время вышло!\nОчки: ${readScore(scoreState)} из $TARGET_WIN_SCORE")
            writePhase(phaseState, GamePhase.GAME_OVER)
        }
    }
}

// Runs the gift opening animation once, only when the gift is still closed:
// settle the wobble, open the lid, raise the cover, then reveal the prize.
internal fun startGiftOpeningSequence(
    scope: CoroutineScope,
    phase: MutableState<GamePhase>,
    lidOpenProgress: Animatable<Float, AnimationVector1D>,
    blackCoverRise: Animatable<Float, AnimationVector1D>,
    prizeRevealProgress: Animatable<Float, AnimationVector1D>,
    revealFlash: Animatable<Float, AnimationVector1D>,
    giftWobbleAmp: Animatable<Float, AnimationVector1D>
) {
    // Keys and clicks call this in any phase, and every phase but GIFT_CLOSED is ignored, so Space
    // during play does nothing here.
    if (phase.value != GamePhase.GIFT_CLOSED) return
    // Set before launching, so a second call made before the coroutine runs already fails the
    // guard above.
    phase.value = GamePhase.GIFT_SETTLING
    // With the screen's remembered scope, leaving the screen cancels the sequence wherever it is.
    scope.launch {
        // Reset to zero so the sequence starts from a closed lid and hidden prize.
        lidOpenProgress.snapTo(0f)
        blackCoverRise.snapTo(0f)
        prizeRevealProgress.snapTo(0f)
        revealFlash.snapTo(0f)

        // The wobble amplitude falls from 1, which GIFT_CLOSED snaps it to, down to 0 over 1 s, so
        // the shaking gift calms before the lid moves.
        giftWobbleAmp.animateTo(
            0f,
            animationSpec = tween(1000, easing = FastOutSlowInEasing)
        )

        phase.value = GamePhase.GIFT_UNBOXING
        lidOpenProgress.animateTo(
            1f,
            animationSpec = tween(560, easing = FastOutSlowInEasing)
        )
        // The dark cover starts rising only after the lid is fully open.
        blackCoverRise.animateTo(
            1f,
            animationSpec = tween(820, easing = FastOutSlowInEasing)
        )
        // Each animateTo suspends, so steps run in turn: about 1000+560+820+220 = 2600 ms before
        // the sound and reveal.
        delay(220)
        WinterEggAudio.playSfx("victory.wav")
        // REWARD_REVEALED enables the claim button and composes the reward column.
        phase.value = GamePhase.REWARD_REVEALED
        // The flash starts at full white, and animateRevealFlash takes it from there.
        revealFlash.snapTo(1f)
        // Child launch, so the flash runs alongside the prize reveal instead of delaying it.
        launch { animateRevealFlash(revealFlash) }
        // prizeRevealProgress drives the rays, the glow and the reward column, and it fades the
        // gift out as it grows.
        prizeRevealProgress.animateTo(
            1f,
            animationSpec = tween(700, easing = FastOutSlowInEasing)
        )
    }
}

/**
 * The gift window's game: intro, countdown, the catch round, game over with retry, and on a win
 * the walk to the gift, its opening and the reward, after which the launcher returns.
 */
@Composable
fun WinterGameContent() {
    // Animations started from callbacks and effects run here, and the scope is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val focusRequester = remember { FocusRequester() }

    // The phase gates the frame update's work, the effects keyed on phase and which overlays are
    // composed.
    val phase = remember { mutableStateOf(GamePhase.INTRO) }
    val countdownLabel = remember { mutableStateOf("") }
    val score = remember { mutableStateOf(0) }
    // The snowman starts with three lives, matching the three heart slots in the top bar.
    val lives = remember { mutableStateOf(3) }
    val timeLeftSec = remember { mutableStateOf(ROUND_DURATION_SEC) }
    val gameOverReason = remember { mutableStateOf("") }
    val roundSeed = remember { mutableStateOf(0) }
    // Both stay 0 until the scene drawing writes the arena size, and updateWinterCatchFrame does
    // no game movement while either is 0.
    val arenaWidth = remember { mutableStateOf(0f) }
    val arenaHeight = remember { mutableStateOf(0f) }
    // 0 means not placed yet; the update centres the snowman on its first frame that has an arena
    // size.
    val playerX = remember { mutableStateOf(0f) }
    val playerTiltDeg = remember { mutableStateOf(0f) }
    val catchBounce = remember { mutableStateOf(0f) }
    val screenShake = remember { mutableStateOf(0f) }
    // Says whether the snowman follows mouseTargetX. Pointer moves set it, and key movement clears
    // it.
    val useMouseTarget = remember { mutableStateOf(false) }
    val mouseTargetX = remember { mutableStateOf(0f) }
    val moveLeftPressed = remember { mutableStateOf(false) }
    val moveRightPressed = remember { mutableStateOf(false) }
    val damageFlashAlpha = remember { mutableStateOf(0f) }
    val frameTick = remember { mutableStateOf(0L) }
    // Controls the gift drawn in the world scene. It is shown from CUTSCENE until GIFT_CLOSED
    // switches to the close-up.
    val worldGiftVisible = remember { mutableStateOf(false) }
    // Snapshot lists shared by the update, which adds and removes entries, and by the scene
    // drawing.
    val entities = remember { mutableStateListOf<FallingEntity>() }
    val particles = remember { mutableStateListOf<GameParticle>() }

    // Starts zoomed to 1.35 for introZoomAnimation. The scene's scale is this value times
    // cameraZoom.
    val introZoomScale = remember { Animatable(1.35f) }
    val countdownPopScale = remember { Animatable(1f) }
    val cameraZoom = remember { Animatable(1f) }
    val letterboxFraction = remember { Animatable(0f) }
    val exitBlackAlpha = remember { Animatable(0f) }
    // Starts at 1 so the gift shakes fully. The opening sequence calms it to 0, and GIFT_CLOSED
    // snaps it back to 1.
    val giftWobbleAmp = remember { Animatable(1f) }
    val lidOpenProgress = remember { Animatable(0f) }
    val blackCoverRise = remember { Animatable(0f) }
    val prizeRevealProgress = remember { Animatable(0f) }
    val revealFlash = remember { Animatable(0f) }

    // Three endless loops: the rays turn once every 12 s, the glow pulses 0..1 over 0.9 s each
    // way, and the gift wobbles -1..1 over 0.26 s each way.
    val loop = rememberInfiniteTransition()
    val rayAngle by loop.animateFloat(0f, 360f, infiniteRepeatable(tween(12000, easing = LinearEasing)))
    val glowPulse by loop.animateFloat(0f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse))
    val giftWobble by loop.animateFloat(-1f, 1f, infiniteRepeatable(tween(260), RepeatMode.Reverse))

    // 120 flakes are made once with random values, so the pattern holds across recompositions.
    // About one in five is large (1.5); the rest are 0.75..1.0.
    val bgSnow = remember {
        List(120) {
            BgSnowflake(
                xFrac = Random.nextFloat(),
                speed = 30f + Random.nextFloat() * 60f,
                sizeMul = if (Random.nextInt(5) == 0) 1.5f else 0.75f + Random.nextFloat() * 0.25f,
                phase = Random.nextFloat() * 45f,
                windMul = 0.3f + Random.nextFloat() * 0.7f
            )
        }
    }
    // Rounds up, so 0.2 s left still shows 1. derivedStateOf recomposes readers only when the
    // whole-second value changes.
    val secondsLeft by remember { derivedStateOf { ceil(timeLeftSec.value).toInt() } }
    // The reward preview uses the selected instance, or else the first one, and gets null when
    // there are no instances.
    val config = ConfigService.config
    val selectedInstance = config.instances.find { it.id == config.selectedInstanceId }
        ?: config.instances.firstOrNull()

    // Shared by Space, Enter and mouse presses. The sequence's own guard turns early or repeated
    // presses into no-ops.
    val openGift = {
        startGiftOpeningSequence(scope, phase, lidOpenProgress, blackCoverRise, prizeRevealProgress, revealFlash, giftWobbleAmp)
    }

    // Music starts once when the screen enters. The result of WinterCatchGameScreenDisposable is
    // what runs when the screen leaves composition.
    DisposableEffect(Unit) {
        WinterEggAudio.startBgm()
        WinterCatchGameScreenDisposable()
    }

    // Intro: zoom in on the scene, then the first round starts with its countdown.
    LaunchedEffect(Unit) {
        // Focus is needed for onKeyEvent to receive keys.
        focusRequester.requestFocus()
        introZoomAnimation(introZoomScale)
        // The intro text stays on screen for 1.2 s after the zoom.
        delay(1200)
        resetAndStartRound(
            entities, particles, score, lives, timeLeftSec, damageFlashAlpha,
            catchBounce, screenShake, worldGiftVisible, phase, roundSeed
        )
    }

    // Each round (a new seed) counts down from 3, then play starts.
    LaunchedEffect(roundSeed.value) {
        // Keyed on the seed, so a new round restarts this effect and cancels any run in progress.
        // The first run, with seed 0, quits here while the phase is still INTRO.
        if (readPhase(phase) != GamePhase.COUNTDOWN) return@LaunchedEffect
        focusRequester.requestFocus()
        // Each number pops up from 0.3 scale and is held for 640 ms after its animation.
        for (label in listOf("3", "2", "1")) {
            writeCountdownLabel(countdownLabel, label)
            countdownPopScale.snapTo(0.3f)
            countdownPopAnimation(countdownPopScale)
            delay(640)
        }
        // Checked again because the phase may have changed during the count.
        if (readPhase(phase) != GamePhase.COUNTDOWN) return@LaunchedEffect
        writePhase(phase, GamePhase.PLAYING)
        // Play begins as "Вперёд!" appears, and the label is cleared 0.5 s later while the round
        // already runs.
        writeCountdownLabel(countdownLabel, "Вперёд!")
        countdownPopScale.snapTo(0.3f)
        countdownPopAnimation(countdownPopScale)
        delay(500)
        writeCountdownLabel(countdownLabel, "")
    }

    // Victory: cinematic bars and a dolly-in while the gift appears, then the walk to it.
    LaunchedEffect(phase.value) {
        // Keyed on phase, so each phase change cancels the previous run. The CUTSCENE branch
        // writes WALK_TO_GIFT itself at its end.
        when (phase.value) {
            GamePhase.CUTSCENE -> {
                writeWorldGiftVisible(worldGiftVisible, true)
                // Launched on the screen scope so the bars keep animating after the phase change
                // below cancels this effect.
                scope.launch { letterboxAnimation(letterboxFraction) }
                // Awaited here, so the walk starts only after the zoom ends plus 400 ms.
                cameraZoomInAnimation(cameraZoom)
                delay(400)
                writePhase(phase, GamePhase.WALK_TO_GIFT)
            }
            GamePhase.GIFT_CLOSED -> {
                // The gift is now shown close up in front of the snowman.
                writeWorldGiftVisible(worldGiftVisible, false)
                giftWobbleAmp.snapTo(1f)
                // Runs on the outer scope, so opening the gift, which leaves GIFT_CLOSED, does not
                // cut the zoom reset short.
                scope.launch { cameraZoomResetAnimation(cameraZoom) }
            }
            else -> {}
        }
    }

    LaunchedEffect(Unit) {
        // The first frame time is the baseline, so the first update gets a real frame gap rather
        // than the time since start.
        var lastNanos = withFrameNanos { it }
        while (true) {
            val nowNanos = withFrameNanos { it }
            // Clamped to 50 ms so a stalled frame does not move everything far in one step.
            val dt = ((nowNanos - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
            lastNanos = nowNanos
            // Runs every frame in every phase for the life of the screen; the update itself
            // decides what each phase does.
            updateWinterCatchFrame(
                dt, entities, particles, phase, score, lives, timeLeftSec, gameOverReason, roundSeed,
                arenaWidth, arenaHeight, playerX, playerTiltDeg, catchBounce, screenShake, useMouseTarget,
                mouseTargetX, moveLeftPressed, moveRightPressed, damageFlashAlpha, frameTick
            )
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown && event.type != KeyEventType.KeyUp) return@onKeyEvent false
                val pressed = event.type == KeyEventType.KeyDown
                when (event.key) {
                    Key.DirectionLeft, Key.A -> { writeMoveLeftPressed(moveLeftPressed, pressed); true }
                    Key.DirectionRight, Key.D -> { writeMoveRightPressed(moveRightPressed, pressed); true }
                    // Only the key-down opens the gift, so one tap of Space or Enter makes one
                    // call.
                    Key.Spacebar, Key.Enter -> { if (pressed) openGift(); true }
                    else -> false
                }
            }
            .focusRequester(focusRequester)
            .focusable()
            .pointerInput(Unit) {
                // Reads raw pointer events for the screen's lifetime. An event with no changes is
                // skipped.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val position = event.changes.firstOrNull()?.position ?: continue
                        when (event.type) {
                            PointerEventType.Move -> {
                                // A move to the same spot (after a layout change) does not take
                                // over from the keys.
                                if (position.x != readMouseTargetX(mouseTargetX)) {
                                    writeUseMouseTarget(useMouseTarget, true)
                                    writeMouseTargetX(mouseTargetX, position.x)
                                }
                            }
                            // Any press, even during play, tries to open the gift. Outside
                            // GIFT_CLOSED the call returns at once.
                            PointerEventType.Press -> openGift()
                        }
                    }
                }
            }
    ) {
        val widthPx = constraints.maxWidth
        val heightPx = constraints.maxHeight
        // The backdrop bitmap is rebuilt only when the available size changes, not on every frame.
        val cachedArenaBg = remember(widthPx, heightPx) { buildRichWinterArenaBackground(widthPx, heightPx, density) }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The intro zoom and the cutscene dolly-in multiply.
                    val zoom = introZoomScale.value * cameraZoom.value
                    scaleX = zoom
                    scaleY = zoom
                }
        ) {
            drawWinterCatchScene(
                frameTick, arenaWidth, arenaHeight, screenShake, cachedArenaBg, bgSnow, entities, particles,
                timeLeftSec, catchBounce, playerTiltDeg, playerX, worldGiftVisible, damageFlashAlpha, this
            )
        }

        Canvas(Modifier.fillMaxSize()) {
            // letterboxFraction is each bar's height as a share of the screen. For example, 0.1 on
            // a 720 px screen gives two 72 px bars.
            val barH = size.height * letterboxFraction.value
            if (barH > 0f) {
                drawRect(Color.Black, Offset.Zero, Size(size.width, barH))
                drawRect(Color.Black, Offset(0f, size.height - barH), Size(size.width, barH))
            }
        }

        val currentPhase = phase.value
        // The top bar also shows at game over, so the final score and lives stay visible behind
        // the panel.
        if (currentPhase == GamePhase.COUNTDOWN || currentPhase == GamePhase.PLAYING || currentPhase == GamePhase.GAME_OVER) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 28.dp, vertical = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One full heart per remaining life and an empty heart for each slot left.
                    repeat(3) { i ->
                        Image(
                            bitmap = if (i < lives.value) WinterGameSprites.heartFull else WinterGameSprites.heartEmpty,
                            contentDescription = null,
                            modifier = Modifier.size(45.dp, 36.dp),
                            filterQuality = FilterQuality.None
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                Text("Очки: ${score.value} / $TARGET_WIN_SCORE", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(32.dp))
                Text("Время: $secondsLeft", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }

        if (currentPhase == GamePhase.INTRO) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("Новогодний подарок", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Лови подарки и звёзды, уворачивайся от сосулек и угольков",
                    color = Color(0xFFD6E6F7),
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Набери $TARGET_WIN_SCORE очков за ${ROUND_DURATION_SEC.toInt()} секунд, у снеговика 3 жизни",
                    color = Color(0xFFD6E6F7),
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
                Text("Управление: стрелки, A/D или мышь", color = Color(0xFF9FB8D4), fontSize = 18.sp)
            }
        }

        // Any non-empty label is shown. The countdown effect clears it after "Вперёд!".
        if (countdownLabel.value.isNotEmpty()) {
            Text(
                countdownLabel.value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .graphicsLayer {
                        scaleX = countdownPopScale.value
                        scaleY = countdownPopScale.value
                    },
                color = Color(0xFFFFE57F),
                fontSize = 96.sp,
                fontWeight = FontWeight.Bold
            )
        }

        if (currentPhase in GIFT_SEQUENCE_PHASES) {
            // Close-up of the gift: the dark cover rises, the lid flies off, the prize shines.
            Canvas(Modifier.fillMaxSize()) {
                val cx = size.width * 0.5f
                val baseY = size.height * 0.72f
                // The cover fills from the bottom up; at rise 0.5 it covers the lower half.
                val rise = blackCoverRise.value
                if (rise > 0f) {
                    drawRect(Color(0xEE040A14), Offset(0f, size.height * (1f - rise)), Size(size.width, size.height * rise))
                }
                val reveal = prizeRevealProgress.value
                val prizeCenter = Offset(cx, size.height * 0.46f)
                if (reveal > 0f) {
                    // Twelve thin triangles 30° apart, each about 10° wide (±0.09 rad), turn with
                    // rayAngle. Their alpha grows with reveal up to 0.16.
                    rotate(rayAngle, pivot = prizeCenter) {
                        val rayLen = size.maxDimension * 0.6f
                        for (i in 0 until 12) {
                            val a = i * (2.0 * PI / 12)
                            val ray = Path().apply {
                                moveTo(prizeCenter.x, prizeCenter.y)
                                lineTo(prizeCenter.x + cos(a - 0.09).toFloat() * rayLen, prizeCenter.y + sin(a - 0.09).toFloat() * rayLen)
                                lineTo(prizeCenter.x + cos(a + 0.09).toFloat() * rayLen, prizeCenter.y + sin(a + 0.09).toFloat() * rayLen)
                                close()
                            }
                            drawPath(ray, Color(0xFFFFE047).copy(alpha = 0.16f * reveal))
                        }
                    }
                    // The glow radius pulses between 85% and 100% of 320 px, scaled by reveal.
                    val glowR = 320f * (0.85f + 0.15f * glowPulse) * reveal
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(Color(0x88FFE047), Color.Transparent),
                            center = prizeCenter,
                            radius = glowR
                        ),
                        radius = glowR,
                        center = prizeCenter
                    )
                }
                // The gift fades out as the prize fades in, and it is not drawn at reveal 1.
                val giftAlpha = (1f - reveal).coerceIn(0f, 1f)
                if (giftAlpha > 0f) {
                    // One sprite pixel is a 90th of the screen height, but never below 4 px. For
                    // example, 720 px high gives 8.
                    val px = (size.height / 90f).roundToInt().coerceAtLeast(4)
                    val baseBmp = WinterGameSprites.bigGiftBoxBase
                    val lidBmp = WinterGameSprites.bigGiftBoxLid
                    val bw = baseBmp.width * px
                    val bh = baseBmp.height * px
                    val lw = lidBmp.width * px
                    val lh = lidBmp.height * px
                    val lid = lidOpenProgress.value
                    // The lid sits on top of the base, overlapping it by 5.5 sprite pixels.
                    val lidTop = baseY - bh - lh + 5.5f * px
                    // The wobble turns base and lid together about the bottom centre, up to 7°
                    // either way, scaled by giftWobbleAmp.
                    rotate(giftWobble * giftWobbleAmp.value * 7f, pivot = Offset(cx, baseY)) {
                        drawImage(
                            image = baseBmp,
                            dstOffset = IntOffset((cx - bw / 2f).roundToInt(), (baseY - bh).roundToInt()),
                            dstSize = IntSize(bw, bh),
                            alpha = giftAlpha,
                            filterQuality = FilterQuality.None
                        )
                        withTransform({
                            // As it opens, the lid moves right by 35% of its width, moves up by
                            // 2.4 lid heights and turns 24° about its bottom centre.
                            translate(lid * lw * 0.35f, -lid * lh * 2.4f)
                            rotate(lid * 24f, pivot = Offset(cx, lidTop + lh))
                        }) {
                            drawImage(
                                image = lidBmp,
                                dstOffset = IntOffset((cx - lw / 2f).roundToInt(), lidTop.roundToInt()),
                                dstSize = IntSize(lw, lh),
                                alpha = giftAlpha,
                                filterQuality = FilterQuality.None
                            )
                        }
                    }
                }
            }

            // The prompt shows only while the gift waits to be opened.
            if (currentPhase == GamePhase.GIFT_CLOSED) {
                Text(
                    "Нажми, чтобы открыть подарок",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            if (currentPhase == GamePhase.REWARD_REVEALED || currentPhase == GamePhase.EXITING_VICTORY) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The reward column fades in and grows from 40% to full size with the
                            // prize reveal.
                            val r = prizeRevealProgress.value
                            alpha = r
                            scaleX = 0.4f + 0.6f * r
                            scaleY = 0.4f + 0.6f * r
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("Новогодняя рамка", color = Color(0xFFFFE57F), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    // The preview shows the selected instance's icon inside the winter frame from
                    // QuestService.
                    FramedCoverImage(
                        coverPath = selectedInstance?.iconPath,
                        contentDescription = "Новогодняя",
                        modifier = Modifier.width(420.dp),
                        frameId = QuestService.winterSecretFrame.id
                    )
                    Spacer(Modifier.height(28.dp))
                    PixelButton(
                        text = "Забрать подарок",
                        onClick = {
                            if (readPhase(phase) == GamePhase.REWARD_REVEALED) {
                                // Switching the phase first disables the button, so the claim
                                // starts once; claimVictoryAfterFade gets the fade-to-black
                                // animatable.
                                writePhase(phase, GamePhase.EXITING_VICTORY)
                                scope.launch { claimVictoryAfterFade(exitBlackAlpha) }
                            }
                        },
                        modifier = Modifier.width(340.dp),
                        style = PixelButtonStyle.AMBER,
                        height = 62.dp,
                        enabled = currentPhase == GamePhase.REWARD_REVEALED,
                        fontSize = 21
                    )
                }
            }
        }

        if (currentPhase == GamePhase.GAME_OVER) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x99040A14)),
                contentAlignment = Alignment.Center
            ) {
                PixelPanel(modifier = Modifier.width(560.dp), contentPadding = 30.dp) {
                    // WinterCatchGamePanelContent returns a content lambda that is invoked here
                    // with the panel's receiver, and it gets every state a retry needs.
                    WinterCatchGamePanelContent(
                        gameOverReason, scope, exitBlackAlpha, phase, entities, particles, score, lives,
                        timeLeftSec, damageFlashAlpha, catchBounce, screenShake, worldGiftVisible, roundSeed
                    )(this)
                }
            }
        }

        // The reveal flash and the fade to black lie over everything.
        Canvas(Modifier.fillMaxSize()) {
            val flash = revealFlash.value
            if (flash > 0f) drawRect(Color.White.copy(alpha = flash))
            // The black fade is drawn after the flash, so during the exit it covers the flash too.
            val black = exitBlackAlpha.value
            if (black > 0f) drawRect(Color.Black.copy(alpha = black))
        }
    }
}
