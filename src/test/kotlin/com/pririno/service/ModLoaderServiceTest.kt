/*
 * Drives one loader install end to end through installAndLaunch: it downloads the instance, checks
 * it is installed, starts the console, launches with an offline account and polls the console log
 * on the EDT. It then looks for the loader's banner, stops the game and waits for an exit code
 * before returning. One test runs a NeoForge install first and copies its profile over the Forge
 * profile path, then expects a Forge install for the same version to launch Forge. The last test
 * checks which loaders getSupportedLoadersForVersion offers for several version strings.
 */
package com.pririno.service

import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// Installs each loader from the stand-in loader hosts and starts the stand-in game with it (stubs/run).
class ModLoaderServiceTest {
    /**
     * Calling ensure forces TestHome's initializer to run, so user.home points at the shared
     * scratch folder before any service in these tests reads it.
     */
    init { TestHome.ensure() }

    /**
     * Offline account handed to every launch in installAndLaunch.
     */
    private val steve = Account(id = "offline-alex", username = "Alex", type = AccountType.OFFLINE, uuid = "0")

    private fun installAndLaunch(loader: ModLoader, gameVersion: String, expected: String) = runBlocking {
        // The id joins the lowercased enum name and the version, e.g. NEOFORGE with 1.20.2 gives
        // neoforge-1.20.2, which matches the folder name copied from in the replacement test.
        val inst = Instance(id = "${loader.name.lowercase()}-$gameVersion", name = loader.displayName, gameVersion = gameVersion, loader = loader)
        // suspendCoroutine turns the download's completion callback into a return value: the
        // Boolean passed to the callback resumes the coroutine, so the test blocks here until the
        // download reports its result.
        val ok = suspendCoroutine { cont -> MinecraftDownloadService.startInstanceDownload(inst) { cont.resume(it) } }
        // On failure the assertion message shows the downloader's status text.
        assertTrue(ok, MinecraftDownloadService.downloadStatusText)
        assertTrue(MinecraftDownloadService.checkInstanceInstalled(inst))
        GameConsoleService.startLaunch(inst)
        // getOrThrow rethrows a failed launch Result, so a launch error fails the test at once
        // instead of timing out in the wait below.
        MinecraftLaunchService.launch(inst, steve, 1024).getOrThrow()
        // Waits up to 60 s, checking on the EDT, for the sound-engine line. The test uses that
        // line as the sign that startup has finished before it looks for the banner.
        assertTrue(TestHome.awaitOnEdt(60_000) { GameConsoleService.logLines.any { "Sound engine started" in it.text } })
        // If the banner is missing, the whole console log becomes the failure message.
        assertTrue(GameConsoleService.logLines.any { expected in it.text }, GameConsoleService.logLines.joinToString("\n") { it.text })
        GameConsoleService.stopGame()
        // Waits with the default 20 s timeout until an exit code is set, so the next test does not
        // start while this game is still running.
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.exitCode != null })
    }

    @Test
    fun fabric() = installAndLaunch(ModLoader.FABRIC, "1.20.1", "with Fabric Loader 0.15.7")

    @Test
    fun forge() = installAndLaunch(ModLoader.FORGE, "1.20.1", "Minecraft 1.20.1 with Forge 47.2.0")

    @Test
    fun neoforge() = installAndLaunch(ModLoader.NEOFORGE, "1.20.2", "Minecraft 1.20.2 with NeoForge 20.2.86")

    @Test
    fun `forge replaces a NeoForge profile left in its folder`() {
        // A full NeoForge install and launch comes first, so the profile copied below exists.
        installAndLaunch(ModLoader.NEOFORGE, "1.20.2", "Minecraft 1.20.2 with NeoForge 20.2.86")
        // What an earlier Forge install could copy when it took the NeoForge folder for its own.
        val versions = MinecraftDownloadService.versionsDir
        // Puts the NeoForge JSON where the Forge 1.20.2 profile goes, overwriting it. The Forge
        // install that follows must still launch Forge 48.1.0.
        File(versions, "neoforge-1.20.2/neoforge-1.20.2.json").copyTo(File(versions, "forge-1.20.2/forge-1.20.2.json"), overwrite = true)
        installAndLaunch(ModLoader.FORGE, "1.20.2", "Minecraft 1.20.2 with Forge 48.1.0")
    }

    @Test
    fun `loaders offered per version`() {
        // 1.5.2 gets only VANILLA, 1.20.1 adds FORGE and FABRIC, 1.20.2 also adds NEOFORGE, and
        // 23w31a gets VANILLA and FABRIC. The order of each list is part of the expectation.
        assertEquals(listOf(ModLoader.VANILLA), ModLoaderService.getSupportedLoadersForVersion("1.5.2"))
        assertEquals(listOf(ModLoader.VANILLA, ModLoader.FORGE, ModLoader.FABRIC), ModLoaderService.getSupportedLoadersForVersion("1.20.1"))
        assertEquals(listOf(ModLoader.VANILLA, ModLoader.FORGE, ModLoader.FABRIC, ModLoader.NEOFORGE), ModLoaderService.getSupportedLoadersForVersion("1.20.2"))
        assertEquals(listOf(ModLoader.VANILLA, ModLoader.FABRIC), ModLoaderService.getSupportedLoadersForVersion("23w31a"))
    }
}
