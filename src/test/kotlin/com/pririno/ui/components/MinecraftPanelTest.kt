/*
 * Renders MinecraftPanel at density 1 so that dp equal pixels, captures the panel, and checks that
 * a pixel just inside the outer border on each side carries the bevel color for that edge.
 */
package com.pririno.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pririno.ui.theme.MinecraftColors
import com.pririno.service.TestHome
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MinecraftPanelTest {
    init { TestHome.ensure() }

    @Test
    fun bevelShowsInsideTheOuterBorder() = runComposeUiTest {
        setContent {
            // With Density(1f) the 100×60 dp panel is exactly 100×60 pixels, so the pixel
            // coordinates below are fixed.
            CompositionLocalProvider(LocalDensity provides Density(1f)) {
                MinecraftPanel(Modifier.size(100.dp, 60.dp).testTag("panel")) {}
            }
        }
        val pixels = onNodeWithTag("panel").captureToImage().toPixelMap()
        // At density 1 the outer border covers pixels 0..1 and the bevel 2..3 of each edge.
        assertEquals(MinecraftColors.panelBorderTopLeft.toArgb(), pixels[3, 30].toArgb())
        assertEquals(MinecraftColors.panelBorderBottomRight.toArgb(), pixels[96, 30].toArgb())
    }
}
