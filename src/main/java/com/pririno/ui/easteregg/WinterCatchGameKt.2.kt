package com.pririno.ui.easteregg

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririno.service.WinterEggAudio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Runs the gift opening animation once, only when the gift is still closed:
// settle the wobble, open the lid, raise the cover, then reveal the prize.
private fun startGiftOpeningSequence(
    scope: CoroutineScope,
    phase: MutableState<GamePhase>,
    lidOpenProgress: Animatable<Float, AnimationVector1D>,
    blackCoverRise: Animatable<Float, AnimationVector1D>,
    prizeRevealProgress: Animatable<Float, AnimationVector1D>,
    revealFlash: Animatable<Float, AnimationVector1D>,
    giftWobbleAmp: Animatable<Float, AnimationVector1D>
) {
    if (phase.value != GamePhase.GIFT_CLOSED) return
    // Set before launching, so a second call made before the coroutine runs already fails the
    // guard above.
    phase.value = GamePhase.GIFT_SETTLING
    scope.launch {
        // Reset to zero so the sequence starts from a closed lid and hidden prize.
        lidOpenProgress.snapTo(0f)
        blackCoverRise.snapTo(0f)
        prizeRevealProgress.snapTo(0f)
        revealFlash.snapTo(0f)

        giftWobbleAmp.animateTo(
            0f,
            animationSpec = tween(1000, easing = FastOutSlowInEasing)
        )

        phase.value = GamePhase.GIFT_UNBOXING
        lidOpenProgress.animateTo(
            1f,
            animationSpec = tween(560, easing = FastOutSlowInEasing)
        )
        blackCoverRise.animateTo(
            1f,
            animationSpec = tween(820, easing = FastOutSlowInEasing)
        )
        // Each animateTo suspends, so steps run in turn: about 1000+560+820+220 = 2600 ms before
        // the sound and reveal.
        delay(220)
        WinterEggAudio.playSfx("victory.wav")
        phase.value = GamePhase.REWARD_REVEALED
        revealFlash.snapTo(1f)
        // Child launch, so the flash runs alongside the prize reveal instead of delaying it.
        launch { flashRevealRoutine(revealFlash) }
        prizeRevealProgress.animateTo(
            1f,
            animationSpec = tween(700, easing = FastOutSlowInEasing)
        )
    }
}

private val State<Float>.winterCatchGameRayAngle: Float
    get() = value


private val State<Float>.winterCatchGameGlowPulse: Float
    get() = value



private val State<Float>.winterCatchGameGiftWobble: Float
    get() = value
