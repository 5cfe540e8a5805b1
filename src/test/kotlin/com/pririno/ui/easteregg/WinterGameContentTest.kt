/*
 * Runs WinterGameContent on a hand-driven clock through a lost round, the retry button and the
 * exit button, and expects the window mode to end at LAUNCHER.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.service.AppWindowMode
import com.pririno.service.WinterEasterEggState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class WinterGameContentTest {
    init {
        System.setProperty("user.home", Files.createTempDirectory("winter-home").toFile().path)
    }

    @Test
    fun anIdleRoundIsLostThenRetriedThenLeft() = runComposeUiTest {
        WinterEasterEggState.switchToMiniGameWindow()
        // The game's frame loop never idles, so the clock is driven by hand.
        mainClock.autoAdvance = false
        setContent { WinterGameContent() }
        // Intro, countdown and the 30 s round
        mainClock.advanceTimeBy(40_000)
        onNodeWithText("Ещё раз").performClick()
        mainClock.advanceTimeBy(500)
        // Half a second after the retry, the countdown shows 3.
        onNodeWithText("3").assertExists()
        mainClock.advanceTimeBy(40_000)
        onNodeWithText("Выйти").performClick()
        // The window mode is read after 1.5 s more of clock.
        mainClock.advanceTimeBy(1500)
        assertEquals(AppWindowMode.LAUNCHER, WinterEasterEggState.windowMode)
    }
}
