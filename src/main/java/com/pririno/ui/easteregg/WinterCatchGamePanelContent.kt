/*
 * Renders the game-over panel: a line of text with the stored reason for ending, then two buttons
 * side by side. The panel owns none of the game state; it holds references to state owned by its
 * creator, so a button writes straight into the running game. Exit switches the phase and starts
 * the exit animation on the given scope. Retry passes the round state to resetAndStartRound.
 */
package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Game-over panel, invoked with the BoxScope it is placed in. It holds the live game state so its
 * buttons can restart the round or leave.
 */
internal class WinterCatchGamePanelContent(
	private val gameOverReason: MutableState<String>,
	private val scope: CoroutineScope,
	private val exitBlackAlpha: Animatable<Float, AnimationVector1D>,
	private val phase: MutableState<GamePhase>,
	private val entities: SnapshotStateList<FallingEntity>,
	private val particles: SnapshotStateList<GameParticle>,
	private val score: MutableState<Int>,
	private val lives: MutableState<Int>,
	private val timeLeftSec: MutableState<Float>,
	private val damageFlashAlpha: MutableState<Float>,
	private val catchBounce: MutableState<Float>,
	private val screenShake: MutableState<Float>,
	private val worldGiftVisible: MutableState<Boolean>,
	private val roundSeed: MutableState<Int>,
) {
	@Composable
	operator fun invoke(boxScope: BoxScope) {
		Column(
			Modifier.fillMaxWidth(),
			horizontalAlignment = Alignment.CenterHorizontally,
			verticalArrangement = Arrangement.spacedBy(22.dp)
		) {
			// Reads gameOverReason.value during composition, so the text recomposes whenever that
			// state changes.
			Text(
				gameOverReason.value,
				color = Color.White,
				fontSize = 26.sp,
				fontWeight = FontWeight.Bold,
				textAlign = TextAlign.Center
			)
			// Both buttons take weight(1f), so they split the row width equally after the 16dp
			// gap.
			Row(
				Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(16.dp)
			) {
				PixelButton(
					"Выйти",
					{
						// The phase changes at once on click, before the launched coroutine has
						// run.
						phase.value = GamePhase.EXITING_ABORT
						// Launched in the held scope, so the click handler returns at once and the
						// animation is tied to that scope's lifetime.
						scope.launch { exitFadeAnimation(exitBlackAlpha) }
					},
					Modifier.weight(1f),
					PixelButtonStyle.GRAY,
					60.dp,
					fontSize = 19
				)
				PixelButton(
					"Ещё раз",
					{
						// Passes every piece of round state, including phase and roundSeed.
						// gameOverReason and exitBlackAlpha are not among them, so they keep their
						// current values.
						resetAndStartRound(
							entities,
							particles,
							score,
							lives,
							timeLeftSec,
							damageFlashAlpha,
							catchBounce,
							screenShake,
							worldGiftVisible,
							phase,
							roundSeed
						)
					},
					Modifier.weight(1f),
					PixelButtonStyle.AMBER,
					60.dp,
					fontSize = 19
				)
			}
		}
	}
}
