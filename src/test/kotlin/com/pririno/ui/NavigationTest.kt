/*
 * Drives MainScreenContent and QuestsDialog with Compose UI tests. The dashboard buttons must
 * change the screen state, the account dialog must add a trimmed offline account and select it,
 * and a completed quest must be claimable from the quest dialog. Clicks are followed by
 * waitForIdle, and flushEdt runs after anything that saves config, so the test reads the saved
 * values. The companion initializer points user.home at a fresh temp folder when the class is
 * loaded, before any test body runs.
 */
package com.pririno

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.ui.dialogs.QuestsDialog
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NavigationTest {
    companion object {
        init {
            // Unlike TestHome, this initializer sets user.home unconditionally.
            System.setProperty("user.home", Files.createTempDirectory("nav-home").toString())
        }
    }

    // ConfigService.save hands the new config to the event thread when called from elsewhere.
    private fun flushEdt() = SwingUtilities.invokeAndWait {}

    @Test
    fun dashboardButtonsSwitchScreensAndOpenSettings() = runComposeUiTest {
        // The screen is plain state owned by the test, so navigation is checked by reading it
        // rather than the rendered UI.
        val screen = mutableStateOf("Главная")
        setContent { MainScreenContent(remember { Animatable(0f) }, remember { Animatable(0f) }, screen) }

        // Each trip goes out and comes back through Назад, ending on Главная.
        onNodeWithText("Каталог").performClick()
        waitForIdle()
        assertEquals("Каталог", screen.value)
        onNodeWithText("Назад").performClick()
        waitForIdle()
        assertEquals("Главная", screen.value)

        onNodeWithText("Сборки").performClick()
        waitForIdle()
        assertEquals("Сборки", screen.value)
        onNodeWithText("Назад").performClick()
        waitForIdle()
        assertEquals("Главная", screen.value)

        // The settings button is found by content description. Opening it sets a flag on
        // ConfigService, which is closed again afterwards.
        onNodeWithContentDescription("Настройки").performClick()
        waitForIdle()
        assertTrue(ConfigService.isSettingsOpen)
        ConfigService.closeSettings()
    }

    @Test
    fun offlineAccountIsAddedFromTheAccountDialog() = runComposeUiTest {
        setContent { MainScreenContent(remember { Animatable(0f) }, remember { Animatable(0f) }, mutableStateOf("Главная")) }
        // The selected account's name is on the dashboard, and clicking it opens the menu used
        // below.
        val current = ConfigService.config.accounts.first { it.id == ConfigService.config.selectedAccountId }

        onNodeWithText(current.username).performClick()
        onNodeWithText("Управление аккаунтами").performClick()
        // The input has spaces around it, and the saved username must come out as Steve.
        onNode(hasSetTextAction()).performTextInput("  Steve ")
        onNodeWithText("Добавить аккаунт").performClick()
        waitForIdle()
        // Drains the EDT so the account saved from the dialog is in ConfigService.config.
        flushEdt()

        val added = ConfigService.config.accounts.last()
        assertEquals("Steve", added.username)
        // The new account also becomes the selected one.
        assertEquals(added.id, ConfigService.config.selectedAccountId)
    }

    @Test
    fun completedQuestIsClaimedFromTheQuestsDialog() = runComposeUiTest {
        // One launch and no claimed quests puts the first quest in the completed but unclaimed
        // state before the dialog opens. flushEdt makes that saved config current.
        ConfigService.save(ConfigService.config.copy(questLaunchCount = 1, claimedQuestIds = emptySet()))
        flushEdt()
        setContent { QuestsDialog(onDismiss = {}) }

        onNodeWithText("Квесты").performClick()
        onNodeWithText("Забрать").performClick()
        waitForIdle()
        flushEdt()

        // Claiming first_launch must record its id and unlock the dark frame.
        assertTrue("first_launch" in ConfigService.config.claimedQuestIds)
        assertTrue(QuestService.isFrameUnlocked("dark"))
    }
}
