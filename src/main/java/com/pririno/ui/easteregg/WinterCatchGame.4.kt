package com.pririno.ui.easteregg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Read and write helpers for the screen's mutable state, and the routine that resets a round.

private fun readPhase(phaseState: MutableState<GamePhase>): GamePhase = phaseState.value

/**
 * Each write helper stores its value as given, with no clamping or range check, so callers must
 * keep values in range.
 */
private fun writePhase(
    phaseState: MutableState<GamePhase>,
    phase: GamePhase
) {
    phaseState.value = phase
}

private fun readCountdownLabel(countdownLabelState: MutableState<String>): String = countdownLabelState.value

private fun writeCountdownLabel(
    countdownLabelState: MutableState<String>,
    label: String
) {
    countdownLabelState.value = label
}

private fun readScore(scoreState: MutableState<Int>): Int = scoreState.value

private fun writeScore(
    scoreState: MutableState<Int>,
    score: Int
) {
    scoreState.value = score
}

private fun readLives(livesState: MutableState<Int>): Int = livesState.value

private fun writeLives(
    livesState: MutableState<Int>,
    lives: Int
) {
    livesState.value = lives
}

private fun readTimeLeftSec(timeLeftSecState: MutableState<Float>): Float = timeLeftSecState.value

private fun writeTimeLeftSec(
    timeLeftSecState: MutableState<Float>,
    time: Float
) {
    timeLeftSecState.value = time
}

private fun readGameOverReason(gameOverReasonState: MutableState<String>): String = gameOverReasonState.value

private fun writeGameOverReason(
    gameOverReasonState: MutableState<String>,
    reason: String
) {
    gameOverReasonState.value = reason
}

private fun readRoundSeed(roundSeedState: MutableState<Int>): Int = roundSeedState.value

private fun writeRoundSeed(
    roundSeedState: MutableState<Int>,
    seed: Int
) {
    roundSeedState.value = seed
}

private fun readArenaWidth(arenaWidthState: MutableState<Float>): Float = arenaWidthState.value

private fun writeArenaWidth(
    arenaWidthState: MutableState<Float>,
    width: Float
) {
    arenaWidthState.value = width
}

private fun readArenaHeight(arenaHeightState: MutableState<Float>): Float = arenaHeightState.value

private fun writeArenaHeight(
    arenaHeightState: MutableState<Float>,
    height: Float
) {
    arenaHeightState.value = height
}

private fun readPlayerX(playerXState: MutableState<Float>): Float = playerXState.value

private fun writePlayerX(
    playerXState: MutableState<Float>,
    x: Float
) {
    playerXState.value = x
}

private fun readPlayerTiltDeg(playerTiltDegState: MutableState<Float>): Float = playerTiltDegState.value

private fun writePlayerTiltDeg(
    playerTiltDegState: MutableState<Float>,
    tilt: Float
) {
    playerTiltDegState.value = tilt
}

private fun readCatchBounce(catchBounceState: MutableState<Float>): Float = catchBounceState.value

private fun writeCatchBounce(
    catchBounceState: MutableState<Float>,
    value: Float
) {
    catchBounceState.value = value
}

private fun readScreenShake(screenShakeState: MutableState<Float>): Float = screenShakeState.value

private fun writeScreenShake(
    screenShakeState: MutableState<Float>,
    value: Float
) {
    screenShakeState.value = value
}

private fun readUseMouseTarget(useMouseTargetState: MutableState<Boolean>): Boolean = useMouseTargetState.value

private fun writeUseMouseTarget(
    useMouseTargetState: MutableState<Boolean>,
    value: Boolean
) {
    useMouseTargetState.value = value
}

private fun readMouseTargetX(mouseTargetXState: MutableState<Float>): Float = mouseTargetXState.value

private fun writeMouseTargetX(
    mouseTargetXState: MutableState<Float>,
    value: Float
) {
    mouseTargetXState.value = value
}

private fun readMoveLeftPressed(moveLeftPressedState: MutableState<Boolean>): Boolean = moveLeftPressedState.value

private fun writeMoveLeftPressed(
    moveLeftPressedState: MutableState<Boolean>,
    value: Boolean
) {
    moveLeftPressedState.value = value
}

private fun readMoveRightPressed(moveRightPressedState: MutableState<Boolean>): Boolean = moveRightPressedState.value

private fun writeMoveRightPressed(
    moveRightPressedState: MutableState<Boolean>,
    value: Boolean
) {
    moveRightPressedState.value = value
}

private fun readDamageFlashAlpha(damageFlashAlphaState: MutableState<Float>): Float = damageFlashAlphaState.value

private fun writeDamageFlashAlpha(
    damageFlashAlphaState: MutableState<Float>,
    value: Float
) {
    damageFlashAlphaState.value = value
}

private fun readFrameTick(frameTickState: MutableState<Long>): Long = frameTickState.value

private fun writeFrameTick(
    frameTickState: MutableState<Long>,
    value: Long
) {
    frameTickState.value = value
}

private fun readWorldGiftVisible(worldGiftVisibleState: MutableState<Boolean>): Boolean = worldGiftVisibleState.value

private fun writeWorldGiftVisible(
    worldGiftVisibleState: MutableState<Boolean>,
    value: Boolean
) {
    worldGiftVisibleState.value = value
}

/**
 * Starts a new round: 0 score, 3 lives and 30 seconds, with no entities, particles or effects.
 * Player position, arena size, input flags, mouse target, countdown label, game-over reason and
 * frame tick are not passed in, so they carry over from the last round.
 */
private fun resetAndStartRound(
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
    // Both lists are emptied first, so nothing from the last round keeps falling or animating when
    // the countdown begins.
    entities.clear()
    particles.clear()
    writeScore(scoreState, 0)
    writeLives(livesState, 3)
    writeTimeLeftSec(timeLeftSecState, 30f)
    // The flash, bounce and shake values go back to 0 so an effect cut off by the end of a round
    // does not show at the start of the next.
    writeDamageFlashAlpha(damageFlashAlphaState, 0f)
    writeCatchBounce(catchBounceState, 0f)
    writeScreenShake(screenShakeState, 0f)
    writeWorldGiftVisible(worldGiftVisibleState, false)
    // The phase is written after every other reset, so code that reacts to COUNTDOWN sees the new
    // round's values and not the last round's.
    writePhase(phaseState, GamePhase.COUNTDOWN)
    // Adding one gives each round a seed different from the last one. Past Int.MAX_VALUE the sum
    // wraps to Int.MIN_VALUE instead of failing.
    writeRoundSeed(roundSeedState, readRoundSeed(roundSeedState) + 1)
}
