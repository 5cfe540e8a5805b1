/*
 * Drives the game console screen against a real shell process to check how closing and killing
 * behave. The process goes to GameConsoleService through startLaunch and then attachProcess. The
 * screen is composed with an onClose that counts its calls. The test waits for the echoed line to
 * reach the service's logLines before it looks for that line on screen. While the process lives,
 * Close must show a warning without calling onClose. Killing through the confirmation dialog must
 * set exitCode, and only then does Close call onClose, once.
 */
package com.pririno

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import com.pririno.service.GameConsoleService
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class GameConsoleScreenTest {
    companion object {
        /**
         * Runs once per JVM when the class loads. It moves user.home to a fresh temp folder only
         * if melauncher.testHome is unset, so a home already chosen earlier in the same JVM is
         * kept rather than replaced.
         */
        init {
            if (System.getProperty("melauncher.testHome") == null) {
                val dir = Files.createTempDirectory("console-home").toString()
                System.setProperty("user.home", dir)
                System.setProperty("melauncher.testHome", dir)
            }
        }
    }

    @Test
    fun closingWhileTheGameRunsAsksFirstAndKillEndsIt() = runComposeUiTest {
        val inst = Instance(id = "console-ui", name = "Консоль", gameVersion = "1.20.1", loader = ModLoader.VANILLA)
        val dir = File(ConfigService.instancesDir, inst.id).apply { mkdirs() }
        // sleep 30 keeps the process alive well past every check, so Close takes the warning path
        // and only the kill ends it.
        val proc = ProcessBuilder("sh", "-c", "echo '[10:00:00] [main/INFO]: Hello from the game'; sleep 30").directory(dir).start()
        GameConsoleService.startLaunch(inst)
        GameConsoleService.attachProcess(proc, inst)
        var closed = 0
        setContent { GameConsoleScreen(onClose = { closed++ }) }
        waitUntil(timeoutMillis = 10_000) { GameConsoleService.logLines.any { "Hello from the game" in it.text } }
        onNodeWithText("[10:00:00] [main/INFO]: Hello from the game", substring = true).assertExists()

        onNodeWithText("Закрыть").performClick()
        onNodeWithText("Предупреждение").assertExists()
        onNodeWithText("Отмена").performClick()
        // Cancel dismissed the warning without closing, so the counter is still zero.
        assertEquals(0, closed)

        onNodeWithText("Убить процесс").performClick()
        onNodeWithText("Принудительное завершение").assertExists()
        // The dialog's button is the second "Убить процесс" on screen.
        onAllNodesWithText("Убить процесс")[1].performClick()
        // Close is pressed only once the exit code is known, so this time it closes without a
        // warning.
        waitUntil(timeoutMillis = 10_000) { GameConsoleService.exitCode != null }
        onNodeWithText("Закрыть").performClick()
        assertEquals(1, closed)
    }
}
