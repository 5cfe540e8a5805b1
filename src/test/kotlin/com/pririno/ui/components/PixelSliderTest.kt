/*
 * Checks that PixelSlider maps a tap through the value range of its latest composition. A tap at
 * the centre of a 0..100 track reports 50, and after the range changes to 100..200 the same tap
 * must report 150.
 */
package com.pririno.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.pririno.service.TestHome
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PixelSliderTest {
    init { TestHome.ensure() }

    @Test
    fun tapUsesTheRangeOfTheLatestComposition() = runComposeUiTest {
        // range is state read inside setContent, so assigning it recomposes the slider.
        var range by mutableStateOf(0f..100f)
        var reported = -1f
        setContent {
            Box(Modifier.width(300.dp)) {
                // value stays 0 throughout, and onValueChange only records what the tap reports.
                PixelSlider(value = 0f, onValueChange = { reported = it }, valueRange = range, modifier = Modifier.testTag("slider"), step = 0f)
            }
        }
        // Centre of the track: 0 + (100 − 0) × 0.5 = 50.
        onNodeWithTag("slider").performTouchInput { click(center) }
        assertEquals(50f, reported)
        // Same span, shifted start: the middle of the track is now 150.
        range = 100f..200f
        // waitForIdle lets the recomposition with the new range finish before the second tap.
        waitForIdle()
        onNodeWithTag("slider").performTouchInput { click(center) }
        assertEquals(150f, reported)
    }
}
