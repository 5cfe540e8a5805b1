/*
 * Checks that PixelTextField's caret moves left with the arrow keys. It finds the caret's left
 * edge in a capture of the field before and after three left presses. caretX retries across the
 * caret's blink, advancing the test clock 300 ms between captures, up to ten times.
 */
package com.pririno.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.pririno.service.TestHome
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PixelInputTest {
    init { TestHome.ensure() }

    /** Left edge of the orange block caret on the field's middle row, inside the 2dp border. */
    private fun ComposeUiTest.caretX(): Int {
        repeat(10) {
            val pixels = onNode(hasSetTextAction()).captureToImage().toPixelMap()
            // Skips one percent of the width at each side to stay off the border; a capture 300
            // pixels wide gives an inset of 3.
            val inset = pixels.width / 100
            // Scans the middle row from left to right, and the first pixel with exactly the caret
            // color is taken as the caret's left edge.
            val x = (inset until pixels.width - inset).firstOrNull { pixels[it, pixels.height / 2] == Color(0xFFFFAF4A) }
            if (x != null) return x
            // The caret blinks; look again in its next phase.
            mainClock.advanceTimeBy(300)
        }
        // Ten misses, about 3 s of clock, fail the test.
        error("no caret drawn")
    }

    @Test
    fun caretFollowsTheArrowKeys() = runComposeUiTest {
        setContent {
            // The text state is owned by the content, and edits reach it through the callback.
            var text by remember { mutableStateOf("abcdef") }
            Box(Modifier.width(300.dp)) { PixelTextField(text, { text = it }, "") }
        }
        val field = onNode(hasSetTextAction())
        // The click focuses the field, and the first reading is taken as the caret at the end of
        // abcdef.
        field.performClick()
        val atEnd = caretX()
        field.performKeyInput { repeat(3) { pressKey(Key.DirectionLeft) } }
        val inMiddle = caretX()
        // Three left presses put the caret between c and d, so its x must be smaller.
        assertTrue(inMiddle < atEnd, "caret at $inMiddle after moving left, at $atEnd at the end")
    }
}
