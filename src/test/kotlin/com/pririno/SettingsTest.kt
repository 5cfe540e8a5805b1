/*
 * Checks three flows through the file system. A change made on the settings screen must land in
 * config.json. A .minecraft folder under user.home must be detected, its account imported and its
 * worlds copied into an instance. The cache-clear action must empty the image cache and remove
 * leftover modpack files. Each test reads the outcome back from disk or from ConfigService.config.
 */
package com.pririno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.model.AccountType
import com.pririno.service.ConfigService
import com.pririno.service.LauncherConfig
import com.pririno.service.LauncherMigrationService
import com.pririno.service.MigrationResult
import com.pririno.service.TestHome
import com.pririno.ui.dialogs.clearCacheAction
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    init { TestHome.ensure() }

    @Test
    fun `settings changed on screen are in config json`() = runComposeUiTest {
        val before = ConfigService.config
        // open is Compose state, so the onClose that sets it false also removes the screen;
        // waiting for it confirms that Done ran its close path.
        var open by mutableStateOf(true)
        setContent { if (open) SettingsScreen(onBackToDashboard = {}, onClose = { open = false }) }

        onNodeWithText("2 ГБ").performClick()
        onNodeWithText("1280×720").performClick()
        onNodeWithText("Сворачивать лаунчер при запуске игры").performClick()
        onNodeWithText("Готово").performClick()
        waitUntil(timeoutMillis = 5_000) { !open }

        // Reads the file on disk rather than ConfigService.config, so the test fails if a change
        // lived only in memory; ignoreUnknownKeys lets the file hold keys LauncherConfig lacks.
        val saved = Json { ignoreUnknownKeys = true }
            .decodeFromString<LauncherConfig>(File(ConfigService.dataDir, "config.json").readText())
        assertEquals(2048, saved.allocatedMemoryMb)
        assertEquals(1280 to 720, saved.windowWidth to saved.windowHeight)
        // The checkbox toggles, so the saved value is the opposite of whatever the config held
        // before the click.
        assertEquals(!before.closeOnLaunch, saved.closeOnLaunch)
    }

    @Test
    fun `a minecraft folder is found, its account added and its worlds copied`() {
        val mc = File(System.getProperty("user.home"), ".minecraft")
        File(mc, "saves/Мир/level.dat").apply { parentFile.mkdirs() }.writeText("level")
        // A folder under saves with no level.dat in it; since worldCount must be 1, it must not be
        // counted as a world.
        File(mc, "saves/не мир").mkdirs()
        File(mc, "servers.dat").writeText("servers")
        File(mc, "resourcepacks/pack.zip").apply { parentFile.mkdirs() }.writeText("zip")
        File(mc, "launcher_accounts.json").writeText(
            """{"accounts":{"a1":{"accessToken":"ms-token","type":"Xbox","minecraftProfile":{"id":"5f3c0b7e1a2d4c6e8f90a1b2c3d4e5f6","name":"Steve"}}}}"""
        )

        // single fails the test if the folder is detected zero times or more than once.
        val source = LauncherMigrationService.detectSources().single { it.gameDir == mc.absoluteFile }
        assertEquals(1, source.worldCount)
        val candidate = LauncherMigrationService.findAccounts(source).single()
        // The stored record has an access token and type Xbox, yet the candidate must come back as
        // OFFLINE, and after import its token must be null.
        assertEquals("Steve" to AccountType.OFFLINE, candidate.username to candidate.type)
        LauncherMigrationService.importAccount(candidate)
        assertTrue(TestHome.awaitOnEdt { ConfigService.config.accounts.any { it.username == "Steve" } })
        assertNull(ConfigService.config.accounts.first { it.username == "Steve" }.accessToken)

        val result = LauncherMigrationService.copyToInstance(source, "imported", true, true, true, true)
        assertEquals(MigrationResult(1, 0, true, 1, 0), result)
        val inst = File(ConfigService.instancesDir, "imported")
        assertEquals("level", File(inst, "saves/Мир/level.dat").readText())
        assertEquals("servers", File(inst, "servers.dat").readText())
        // A world the instance already has is left alone.
        assertEquals(1, LauncherMigrationService.copyToInstance(source, "imported", true, false, false, false).skippedWorlds)
    }

    @Test
    fun `clearing the cache empties the image cache and drops modpack leftovers`() = runBlocking {
        val images = File(ConfigService.dataDir, "cache/images").apply { mkdirs() }
        File(images, "0a1b.img").writeBytes(byteArrayOf(1, 2, 3))
        // Named like a leftover modpack download and placed in the data folder itself, outside the
        // cache folder, so the action must look there as well.
        val leftover = File(ConfigService.dataDir, "tmp_mrpack_abc_1.mrpack").apply { writeText("zip") }
        val status = mutableStateOf<String?>(null)

        clearCacheAction(status)

        // The image folder itself must survive; only its contents go.
        assertTrue(images.isDirectory)
        assertEquals(0, images.list()!!.size)
        assertFalse(leftover.exists())
        assertEquals("Кэш успешно очищен", status.value)
    }
}
