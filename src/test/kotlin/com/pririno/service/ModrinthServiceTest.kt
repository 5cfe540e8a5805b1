/*
 * Exercises catalog search and project install and removal against one FABRIC instance shared by
 * the tests. Search is called both through the top-level searchModrinth and through
 * ModrinthService.search, and results are matched by slug. The install test expects a project to
 * bring its dependency along, to raise questCatalogInstalls by one, and on removal to delete only
 * its own jar.
 */
package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ModrinthServiceTest {
    init { TestHome.ensure() }

    /**
     * Added to the config only in the install test; resourcePackInstallsOnModdedInstance installs
     * into it without calling addInstance.
     */
    private val inst = Instance("mr-fabric", "Fabric", "1.20.1", ModLoader.FABRIC)

    @Test
    fun searchFiltersByQueryTypeVersionAndLoader() = runBlocking {
        assertEquals("fast-render", searchModrinth("mod", "1.20.1", "FABRIC", "fast render", 0, 20).hits.first().slug)
        // The !! fails the test if search returns null.
        assertEquals("fast-render", ModrinthService.search("render", "mod", "1.20.1", "FABRIC")!!.hits.first().slug)
        // A vanilla instance sends no loader category
        assertTrue(searchModrinth("mod", "1.20.1", "VANILLA", "", 0, 20).hits.isNotEmpty())
        // The shader type yields sun-shade alone, and map keeps the order of the hits.
        assertEquals(listOf("sun-shade"), searchModrinth("shader", "1.20.1", "FABRIC", "", 0, 20).hits.map { it.slug })
    }

    @Test
    fun installWithDependencyCountsOnceAndRemoves() = runBlocking {
        ConfigService.addInstance(inst)
        // Counter is read before the install, and exactly one increment is expected even though
        // two jars arrive.
        val installsBefore = ConfigService.config.questCatalogInstalls
        val hit = searchModrinth("mod", "1.20.1", "fabric", "Fast Render", 0, 5).hits.first()
        assertTrue(ModrinthService.installProject(hit, inst).isSuccess)
        val mods = File(ConfigService.instancesDir, "${inst.id}/mods")
        // The mods folder must hold the project's jar and its dependency's jar, and nothing else.
        assertEquals(setOf("fast-render-0.5.1-beta-fabric.jar", "api-lib-1.0.0-fabric.jar"), mods.list()!!.toSet())
        assertEquals(setOf("FastRndr", "ApiLib01"), ModrinthService.getInstalledProjects(inst).keys)
        // An empty invokeAndWait drains events already queued on the EDT, so a counter update
        // posted there is visible to the next line.
        SwingUtilities.invokeAndWait { }
        assertEquals(installsBefore + 1, ConfigService.config.questCatalogInstalls)

        // Removal deletes only FastRndr's jar, and ApiLib01 stays both on disk and in the
        // installed-projects map.
        ModrinthService.removeInstalledProject(inst, "FastRndr")
        assertEquals(setOf("api-lib-1.0.0-fabric.jar"), mods.list()!!.toSet())
        assertEquals(setOf("ApiLib01"), ModrinthService.getInstalledProjects(inst).keys)
    }

    @Test
    fun resourcePackInstallsOnModdedInstance() = runBlocking {
        val hit = searchModrinth("resourcepack", "1.20.1", "FABRIC", "cozy", 0, 5).hits.first()
        assertTrue(ModrinthService.installProject(hit, inst).isSuccess)
        // The resource pack lands in resourcepacks, not in mods, even though the instance is
        // modded.
        assertTrue(File(ConfigService.instancesDir, "${inst.id}/resourcepacks/Cozy-Textures-1.2.0.zip").isFile)
    }
}
