package com.pririno.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class CatalogScreenTest {
    companion object {
        init {
            System.setProperty("user.home", Files.createTempDirectory("catalog-home").toString())
        }
    }

    // Runs against the stand-in api.modrinth.com (stubs/run).
    @Test
    fun searchShowsMatchingCardsAndOpensProject() = runComposeUiTest {
        ConfigService.addInstance(Instance("cat", "Тест", "1.20.1", ModLoader.FABRIC))
        SwingUtilities.invokeAndWait {}
        setContent { CatalogScreen(onBackClick = {}, onInstanceClick = {}) }

        onNode(hasSetTextAction()).performTextInput("map")
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Mini Map").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Fast Render").assertDoesNotExist()

        onNodeWithText("Mini Map").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("2.1.0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Команда: pixelsmith (Owner)").assertExists()
    }
}
