/*
 * Exercises the installer and uninstaller in temporary folders. user.home points at one folder,
 * and user.dir is switched to another that holds a fake MeLauncher.jar for the length of each
 * install. The wizard test composes InstallStepContent inside AnimatedContent and clicks through
 * to the finish step. It then checks the copied files, the launcher scripts and both .desktop
 * entries. The other tests call InstallationManager directly: one reinstalls into the source
 * folder, and two uninstall, with and without data.
 */
package com.pririno.installer

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.service.ConfigService
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class InstallerTest {
    /**
     * JUnit creates one instance per test method by default, so each test gets its own fresh home
     * and source folders.
     */
    private val home = Files.createTempDirectory("installer-home").toFile()
    // Stands in for the folder the installer is started from; the test classes come from a
    // directory, so the installer looks there for MeLauncher.jar.
    private val source = Files.createTempDirectory("installer-src").toFile()
    /**
     * A fixed 22-byte array (4 + 18) written as the jar; the tests compare copies against it byte
     * for byte.
     */
    private val jarBytes = byteArrayOf(0x50, 0x4B, 5, 6) + ByteArray(18)

    init {
        // Set in init, so every test method sees the temp home from the start.
        System.setProperty("user.home", home.absolutePath)
        // Created up front so that the Desktop path where the tests look for a shortcut exists in
        // the fake home.
        File(home, "Desktop").mkdirs()
        File(source, "MeLauncher.jar").writeBytes(jarBytes)
    }

    @AfterTest
    fun cleanup() {
        home.deleteRecursively()
        source.deleteRecursively()
    }

    /**
     * Runs block with user.dir pointed at source and puts the old value back in finally, even if
     * block throws, so later code sees the original working directory.
     */
    private fun <T> fromSource(block: () -> T): T {
        val old = System.getProperty("user.dir")
        System.setProperty("user.dir", source.absolutePath)
        try { return block() } finally { System.setProperty("user.dir", old) }
    }

    @Test
    fun wizardInstallsLauncherScriptsAndShortcuts() = fromSource {
        val chosen = File(home, "Games")
        var exit: Pair<Boolean, String>? = null
        runComposeUiTest {
            setContent {
                val scope = rememberCoroutineScope()
                // Starts at CONFIG. The same state object is passed to InstallStepContent, and
                // AnimatedContent redraws whenever its value changes.
                val step = remember { mutableStateOf(InstallerStep.CONFIG) }
                // remember builds the content and its states once. The positional states take
                // their meaning from InstallStepContent's parameters. The lambda records the
                // launch flag and path that the finish step reports.
                val content = remember {
                    InstallStepContent(
                        scope, { launch, path -> exit = launch to path }, mutableStateOf(chosen.path),
                        mutableStateOf(false), mutableStateOf(true), mutableStateOf(true), step, mutableStateOf(0f),
                        mutableStateOf(""), mutableStateOf<String?>(null), mutableStateOf(true), mutableStateOf(10)
                    )
                }
                AnimatedContent(step.value) { content(this, it) }
            }
            onNodeWithText("Установить").performClick()
            // The install runs in the coroutine scope passed above, so the test waits up to 15 s
            // for the Done button to appear.
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Готово").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Готово").performClick()
        }
        // A folder that does not exist yet gets a MeLauncher subfolder.
        val dir = File(chosen, "MeLauncher")
        // The finish step must ask to launch and give the absolute path of the new subfolder.
        assertEquals(true to dir.absolutePath, exit)
        assertContentEquals(jarBytes, File(dir, "MeLauncher.jar").readBytes())
        assertTrue(File(dir, "icon.png").length() > 0)
        assertTrue(File(dir, "MeLauncher").canExecute())
        assertTrue(File(dir, "Uninstall").readText().contains("--uninstall --dir="))
        for (entry in listOf(File(home, "Desktop/MeLauncher.desktop"), File(home, ".local/share/applications/MeLauncher.desktop"))) {
            val text = entry.readText()
            assertTrue(text.contains("Exec=\"${dir.absolutePath}/MeLauncher\""), text)
            assertTrue(text.contains("Icon=${dir.absolutePath}/icon.png"), text)
        }
    }

    @Test
    fun reinstallIntoTheLaunchersOwnFolderKeepsItsFiles() = fromSource {
        // Installing twice into source, the folder the jar is copied from, must succeed both times
        // and leave the jar's bytes unchanged.
        repeat(2) {
            val result = runBlocking { InstallationManager.performInstall(source, createDesktop = false, createStartMenu = false) { _, _ -> } }
            assertTrue(result.isSuccess, result.toString())
        }
        assertContentEquals(jarBytes, File(source, "MeLauncher.jar").readBytes())
        assertTrue(File(source, "icon.png").length() > 0)
    }

    @Test
    fun uninstallerRemovesShortcutsDataAndFolder() {
        val dir = File(home, "Apps/MeLauncher")
        fromSource { runBlocking { InstallationManager.performInstall(dir, createDesktop = true, createStartMenu = true) { _, _ -> } } }
        // Gives the data folder content, so the remove-data option has something to delete.
        File(ConfigService.dataDir, "instances").mkdirs()
        runComposeUiTest {
            setContent { UninstallerScreen(installDir = dir, onExit = {}) }
            onNodeWithText("Удалить сборки, миры и настройки").performClick()
            // The checkbox above is ticked before Remove is pressed, so data removal is requested.
            onNodeWithText("Удалить").performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Закрыть").fetchSemanticsNodes().isNotEmpty() }
        }
        assertFalse(File(home, "Desktop/MeLauncher.desktop").exists())
        assertFalse(File(home, ".local/share/applications/MeLauncher.desktop").exists())
        assertFalse(ConfigService.dataDir.exists())
        // The folder goes a second later, in a shell started in the background.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 200 ms for up to 10 s before asserting, so slow background removal still
        // passes.
        while (dir.exists() && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertFalse(dir.exists())
    }

    @Test
    fun uninstallKeepsFolderWithoutLauncher() {
        val dir = File(home, "NotLauncher").apply { mkdirs() }
        File(dir, "notes.txt").writeText("x")
        // The folder holds only an unrelated file and removeData is false.
        runBlocking { InstallationManager.performUninstall(dir, removeData = false) { _, _ -> } }
        // The fixed wait gives any background removal time to run before checking that the
        // unrelated file is still there.
        Thread.sleep(1500)
        assertTrue(File(dir, "notes.txt").exists())
    }
}
