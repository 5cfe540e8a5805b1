/*
 * Follows the mini-game win from state to reward: switch to the mini-game window, claim the
 * victory, then press the button in WinterRewardModal. The claim must be saved in the config,
 * return the window mode to LAUNCHER and raise the reward flag. The button must then put the
 * winter_festive frame on the selected instance and clear the flag.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.WinterRewardModal
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.AppWindowMode
import com.pririno.service.ConfigService
import com.pririno.service.WinterEasterEggState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WinterEasterEggClaimTest {
    init {
        System.setProperty("user.home", Files.createTempDirectory("winter-home").toFile().path)
    }

    @Test
    fun winningSavesTheClaimAndTheRewardGivesTheSelectedInstanceTheFrame() = runComposeUiTest {
        val instance = Instance(id = "i1", name = "Зима", gameVersion = "1.20.1", loader = ModLoader.VANILLA)
        // Starts from one selected instance and an unclaimed egg, whatever earlier saves left in
        // the config.
        ConfigService.save(
            ConfigService.config.copy(winterEasterEggClaimed = false, instances = listOf(instance), selectedInstanceId = "i1")
        )

        WinterEasterEggState.switchToMiniGameWindow()
        WinterEasterEggState.claimVictoryAndReturnToLauncher()
        assertTrue(ConfigService.config.winterEasterEggClaimed)
        assertTrue(WinterEasterEggState.showRewardModalOnReturn)
        assertEquals(AppWindowMode.LAUNCHER, WinterEasterEggState.windowMode)

        setContent { WinterRewardModal() }
        onNodeWithText("Получить").performClick()
        waitForIdle()
        // single also checks that the config still holds exactly one instance.
        assertEquals("winter_festive", ConfigService.config.instances.single().coverFrameId)
        assertFalse(WinterEasterEggState.showRewardModalOnReturn)
    }
}
