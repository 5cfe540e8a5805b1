/*
 * Drives updateWinterCatchFrame frame by frame on plain state holders, with no UI, to check
 * scoring, lives, the win and loss transitions, and the reset done by resetAndStartRound.
 * startRound resets the round and jumps straight to PLAYING. step advances one 0.01 s frame.
 * dropOnPlayer places an item at the player's x, just above the ground, so the next frame counts
 * it as caught.
 */
package com.pririno.ui.easteregg

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WinterCatchRoundTest {
    /**
     * These fields are the round state passed to both resetAndStartRound and
     * updateWinterCatchFrame, and each test instance gets fresh ones.
     */
    private val entities = mutableStateListOf<FallingEntity>()
    private val particles = mutableStateListOf<GameParticle>()
    private val phase = mutableStateOf(GamePhase.INTRO)
    private val score = mutableStateOf(0)
    private val lives = mutableStateOf(0)
    private val timeLeft = mutableStateOf(0f)
    private val reason = mutableStateOf("")
    private val seed = mutableStateOf(0)
    private val playerX = mutableStateOf(400f)
    private val damageFlash = mutableStateOf(0f)
    private val catchBounce = mutableStateOf(0f)
    private val shake = mutableStateOf(0f)
    private val worldGift = mutableStateOf(false)

    // A round in an 800×600 arena (ground line at 538), played from the start of the clock.
    private fun startRound() {
        resetAndStartRound(entities, particles, score, lives, timeLeft, damageFlash, catchBounce, shake, worldGift, phase, seed)
        // Forces PLAYING, because resetAndStartRound leaves the phase at COUNTDOWN, as the last
        // test checks.
        phase.value = GamePhase.PLAYING
    }

    /**
     * State not kept in a field is created fresh for each call, so anything the frame writes to it
     * is dropped. The 800 and 600 set the arena size.
     */
    private fun step(dt: Float = 0.01f) = updateWinterCatchFrame(
        dt, entities, particles, phase, score, lives, timeLeft, reason, seed,
        mutableStateOf(800f), mutableStateOf(600f), playerX, mutableStateOf(0f), catchBounce, shake,
        mutableStateOf(false), mutableStateOf(0f), mutableStateOf(false), mutableStateOf(false), damageFlash, mutableStateOf(0L)
    )

    private fun dropOnPlayer(kind: FallingKind) {
        // x = 400 matches playerX, and y = 480 lies above the 538 ground line. Zero speed and sway
        // keep the item where it is placed.
        entities += FallingEntity(x = 400f, y = 480f, vy = 0f, vxDrift = 0f, swayAmp = 0f, phaseOffset = 0f, kind = kind)
    }

    @Test
    fun caughtGiftsAndStarsScoreAndReachingTheTargetWins() {
        startRound()
        dropOnPlayer(FallingKind.GIFT_RED)
        step()
        // A red gift scores 20, and the caught item leaves the list.
        assertEquals(20, score.value)
        assertTrue(entities.isEmpty())
        dropOnPlayer(FallingKind.STAR_GOLD)
        step()
        // A gold star adds 50 (20 → 70) without ending the round.
        assertEquals(70, score.value)
        assertEquals(GamePhase.PLAYING, phase.value)

        // Set 20 below the target, so one green gift reaches TARGET_WIN_SCORE and the phase moves
        // to CUTSCENE.
        score.value = TARGET_WIN_SCORE - 20
        dropOnPlayer(FallingKind.GIFT_GREEN)
        step()
        assertEquals(GamePhase.CUTSCENE, phase.value)
    }

    @Test
    fun hazardsCostALifeAndTheLastOneEndsTheRound() {
        startRound()
        dropOnPlayer(FallingKind.HAZARD_ICICLE)
        step()
        // An icicle costs one of the three starting lives and no points.
        assertEquals(2, lives.value)
        assertEquals(0, score.value)
        assertEquals(GamePhase.PLAYING, phase.value)

        // With one life left, coal ends the round as GAME_OVER with the lives-out reason.
        lives.value = 1
        dropOnPlayer(FallingKind.HAZARD_COAL)
        step()
        assertEquals(GamePhase.GAME_OVER, phase.value)
        assertTrue(reason.value.startsWith("Жизни закончились"))
    }

    @Test
    fun roundEndsWhenTimeRunsOutAndRetryStartsAFreshOne() {
        startRound()
        // Missed items fall past the ground and cost nothing.
        entities += FallingEntity(x = 50f, y = 566f, vy = 300f, vxDrift = 0f, swayAmp = 0f, phaseOffset = 0f, kind = FallingKind.GIFT_BLUE)
        // At x = 50, far from the player at 400 and already below the ground line, the item is
        // removed in one frame and the three lives stay untouched.
        step()
        assertTrue(entities.isEmpty())
        assertEquals(3, lives.value)

        // 0.005 s left is less than one 0.01 s frame, so this frame runs the clock out.
        timeLeft.value = 0.005f
        score.value = 120
        step()
        assertEquals(GamePhase.GAME_OVER, phase.value)
        // The time-out reason reports the score against TARGET_WIN_SCORE.
        assertEquals("Время вышло!\nОчки: 120 из $TARGET_WIN_SCORE", reason.value)

        val oldSeed = seed.value
        // A retry goes through the same reset: score 0, three lives, the seed one higher, the full
        // ROUND_DURATION_SEC and phase COUNTDOWN.
        resetAndStartRound(entities, particles, score, lives, timeLeft, damageFlash, catchBounce, shake, worldGift, phase, seed)
        assertEquals(GamePhase.COUNTDOWN, phase.value)
        assertEquals(listOf(0, 3, oldSeed + 1), listOf(score.value, lives.value, seed.value))
        assertEquals(ROUND_DURATION_SEC, timeLeft.value)
        assertTrue(entities.isEmpty())
    }
}
