package com.pririno.ui.components

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/**
 * Waits briefly, then animates the scroll to the bottom.
 */
suspend fun scrollToBottomAfterDelay(scrollState: ScrollState) {
    delay(80)
    // maxValue is read after the wait, so it reflects any newer layout.
    scrollState.animateScrollTo(scrollState.maxValue)
}
