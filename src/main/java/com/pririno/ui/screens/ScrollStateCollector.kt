/*
 * Animates the scroll state to each emitted offset over 200 ms, suspending until that animation
 * ends.
 */
package com.pririno.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollStateCollector(
    private val scrollState: ScrollState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scrollState.animateScrollTo(value, tween(200))
    }
}
