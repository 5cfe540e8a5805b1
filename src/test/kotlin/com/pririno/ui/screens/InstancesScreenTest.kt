/*
 * Drives InstancesScreen through Compose UI tests for creating, renaming and deleting an instance,
 * and checks after each action that ConfigService's config and the instance folder under
 * instancesDir match it. The companion points user.home at a new temporary directory once, when
 * the class is initialised, and every test then shares that one ConfigService state. Tests can run
 * in any order and leave instances behind, so they look up their own row by id rather than
 * assuming a position. The last test calls ensureDefaultLoader directly, without any UI.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import com.pririno.service.MinecraftVersionService
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class InstancesScreenTest {
    companion object {
        init {
            // Runs in the class's static initialisation, so before any test here reaches
            // ConfigService; each run starts from an empty home.
            System.setProperty("user.home", Files.createTempDirectory("builds-home").toString())
        }
    }

    /**
     * Puts a vanilla 1.20.1 instance with id "id-<name>" straight into ConfigService, skipping the
     * dialog, so the screen lists it when it is first composed.
     */
    private fun addInstance(name: String): Instance {
        val inst = Instance(id = "id-$name", name = name, gameVersion = "1.20.1", loader = ModLoader.VANILLA)
        ConfigService.addInstance(inst)
        return inst
    }

    @Test
    fun createsInstanceFromDialog() = runComposeUiTest {
        // The same list the screen shows first (network manifest if reachable, else the built-in one).
        val version = runBlocking { MinecraftVersionService.getVersions() }.first { it.type == "release" }.id
        setContent { InstancesScreen(onBack = {}) }
        onNodeWithText("Создать сборку").performClick()
        // onNode needs exactly one match, so this relies on the dialog's name input being its only
        // editable text field.
        onNode(hasSetTextAction()).performTextInput("Новая сборка")
        onNodeWithText("Выберите версию...").performClick()
        onNodeWithText(version).performClick()
        // performScrollTo brings the button into view first, so the click lands even if the dialog
        // has to scroll.
        onNodeWithText("Создать").performScrollTo().performClick()

        onNodeWithText("Новая сборка").assertExists()
        // single fails on zero or several matches, so this also proves the dialog created exactly
        // one instance with this name.
        val created = ConfigService.config.instances.single { it.name == "Новая сборка" }
        assertEquals(version, created.gameVersion)
        assertEquals(created.id, ConfigService.config.selectedInstanceId)
        // Creation must also select the new instance and make a folder named by its id, not by its
        // display name.
        assertTrue(File(ConfigService.instancesDir, created.id).isDirectory)
    }

    @Test
    fun editsInstanceInSettingsDialog() = runComposeUiTest {
        val inst = addInstance("Правка")
        setContent { InstancesScreen(onBack = {}) }
        // The shared config may already hold instances from other tests; this index picks the
        // right settings button only because the screen lists instances in config order.
        val index = ConfigService.config.instances.indexOfFirst { it.id == inst.id }
        onAllNodesWithContentDescription("Настройки сборки")[index].performClick()
        onNode(hasSetTextAction()).performTextReplacement("Переименована")
        onNodeWithText("Сохранить").performScrollTo().performClick()

        onNodeWithText("Переименована").assertExists()
        assertEquals("Переименована", ConfigService.config.instances.single { it.id == inst.id }.name)
    }

    @Test
    fun deletesInstanceAfterConfirmation() = runComposeUiTest {
        val inst = addInstance("Удаляемая")
        val dir = File(ConfigService.instancesDir, inst.id)
        // writeText throws if the folder is missing, so this needs addInstance to have made the
        // folder; the file makes deletion remove a non-empty directory.
        File(dir, "options.txt").writeText("x")
        setContent { InstancesScreen(onBack = {}) }
        val index = ConfigService.config.instances.indexOfFirst { it.id == inst.id }
        onAllNodesWithContentDescription("Удалить сборку")[index].performClick()
        // The confirmation button is labelled "Удалить"; the row icon above only opens the dialog
        // and deletes nothing.
        onNodeWithText("Удалить").performClick()

        onNodeWithText("Удаляемая").assertDoesNotExist()
        assertFalse(ConfigService.config.instances.any { it.id == inst.id })
        assertFalse(dir.exists())
    }

    @Test
    fun loaderFallsBackToVanillaWhenVersionLacksIt() {
        // Example: FABRIC is selected but the version offers only VANILLA, so ensureDefaultLoader
        // must switch the state to VANILLA.
        val selected = mutableStateOf(ModLoader.FABRIC)
        runBlocking { ensureDefaultLoader(listOf(ModLoader.VANILLA), selected) }
        assertEquals(ModLoader.VANILLA, selected.value)
    }
}
