/*
 * Feeds shell scripts to GameConsoleService in place of the game. It checks how the service cleans
 * output, assigns log levels and classifies each exit. runGame resets the console with
 * startLaunch, starts the script in the instance folder, attaches it, and waits until both
 * exitCode and the exit line are present. The tests then read logLines, hasCrashError,
 * lastErrorMessage and isConsoleOpen.
 */
package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GameConsoleServiceTest {
    init { TestHome.ensure() }

    private fun instance(id: String) = Instance(id = id, name = "Тест $id", gameVersion = "1.20.1", loader = ModLoader.VANILLA)

    private fun runGame(id: String, script: String): Instance {
        val inst = instance(id)
        val dir = File(ConfigService.instancesDir, id).apply { mkdirs() }
        // As the launch does, the console is reset first, so no earlier run's exit line is awaited.
        GameConsoleService.startLaunch(inst)
        val proc = ProcessBuilder("sh", "-c", script).directory(dir).start()
        GameConsoleService.attachProcess(proc, inst)
        // Waits for both the code and the exit line, so later assertions see the run's complete
        // output.
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.exitCode != null && GameConsoleService.logLines.any { "завершился с кодом" in it.text } })
        return inst
    }

    /**
     * Gives the level of the first line that contains text; first throws if no line does.
     */
    private fun levelOf(text: String) = GameConsoleService.logLines.first { text in it.text }.level

    @Test
    fun `lines are cleaned and get their levels`() {
        // The script covers ANSI colour codes, an empty line, a log4j XML wrapper, CDATA, a line
        // with no bracketed level, and an exception written to stderr.
        runGame("console", """
            printf '\033[32m[12:00:00] [Render thread/INFO]: Setting user: Steve\033[0m\n\n'
            echo '[12:00:01] [main/WARN]: Missing sound'
            echo '[12:00:02] [main/ERROR]: Broken texture'
            echo '<log4j:Event logger="x" level="INFO">'
            echo '<![CDATA[Inside cdata]]>'
            echo 'Narrator library error' 
            echo 'java.lang.IllegalStateException: boom' >&2
            sleep 0.3
        """.trimIndent())
        val texts = GameConsoleService.logLines.map { it.text }
        assertTrue("[12:00:00] [Render thread/INFO]: Setting user: Steve" in texts)
        // Markup lines and blank lines are dropped, while the CDATA payload is kept as plain text.
        assertTrue(texts.none { "log4j:Event" in it || it.isBlank() })
        assertTrue("Inside cdata" in texts)
        assertEquals(ConsoleLogLevel.INFO, levelOf("Setting user"))
        assertEquals(ConsoleLogLevel.WARN, levelOf("Missing sound"))
        assertEquals(ConsoleLogLevel.ERROR, levelOf("Broken texture"))
        // The line without a level tag must still be rated WARN, and the stderr exception must be
        // rated ERROR.
        assertEquals(ConsoleLogLevel.WARN, levelOf("Narrator library"))
        assertEquals(ConsoleLogLevel.ERROR, levelOf("IllegalStateException"))
        // A zero exit after this output is not a crash.
        assertFalse(GameConsoleService.hasCrashError)
        // The console closes on the event thread after the exit line, once the settings are synced back.
        assertTrue(TestHome.awaitOnEdt { !GameConsoleService.isConsoleOpen })
    }

    @Test
    fun `crash shows the crash report's description`() {
        // The script writes a crash report and exits with 255. The expected message joins the
        // report's Description with the code: Rendering overlay and 255 give Rendering overlay
        // (код 255).
        runGame("crash", """
            mkdir -p crash-reports
            printf 'Description: Rendering overlay\n\njava.lang.NullPointerException\n' > crash-reports/crash-2024-01-01_00.00.00-client.txt
            exit 255
        """.trimIndent())
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.hasCrashError })
        assertEquals("Rendering overlay (код 255)", GameConsoleService.lastErrorMessage)
        // Unlike a clean exit, a crash leaves the console open.
        assertTrue(GameConsoleService.isConsoleOpen)
    }

    @Test
    fun `non-zero exit without a report is a crash with its code`() {
        // With no crash-reports folder, the generic message is used, followed by code 3.
        runGame("plaincrash", "exit 3")
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.hasCrashError })
        assertEquals("Игра завершилась с ошибкой (код 3)", GameConsoleService.lastErrorMessage)
    }

    @Test
    fun `stopping the game is not a crash`() {
        val inst = instance("stop")
        val dir = File(ConfigService.instancesDir, "stop").apply { mkdirs() }
        val proc = ProcessBuilder("sleep", "30").directory(dir).start()
        // Unlike runGame, this test attaches the process without calling startLaunch first.
        GameConsoleService.attachProcess(proc, inst)
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.isGameRunning })
        GameConsoleService.stopGame()
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.exitCode != null && GameConsoleService.logLines.any { "Игра остановлена" in it.text } })
        // 143 is 128 + 15, the exit value Java reports for a process ended by SIGTERM, so stopGame
        // terminates the process with that signal.
        assertEquals(143, GameConsoleService.exitCode)
        assertFalse(GameConsoleService.hasCrashError)
    }
}
