/*
 * Runs the modpack and .mcpack flows against ConfigService's data and instance folders. The four
 * cases are a modpack install that becomes the selected instance, a cancelled install that must
 * leave nothing behind, an export and import round trip between two instances, and an import of an
 * archive that does not exist. These services report completion asynchronously, so each test waits
 * on a callback or on state polled on the EDT with TestHome.awaitOnEdt. tmpPacks lists the
 * tmp_mrpack_ entries in the data directory, and both install tests require that list to be empty
 * afterwards.
 */
package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ModpackServiceTest {
    init { TestHome.ensure() }

    /**
     * Search hit that both install tests start from.
     */
    private val pack = ModrinthHit("StubPack", "modpack", "stub-pack", null, "Stub Pack", "")

    /**
     * The !! throws if the data directory cannot be listed, so that directory must already exist.
     */
    private fun tmpPacks() = ConfigService.dataDir.list()!!.filter { it.startsWith("tmp_mrpack_") }

    @Test
    fun installsModpackAsNewInstance() {
        var home = false
        // The last lambda sets home, and the test treats that call as the end of the install.
        ModpackService.startModpackInstall(pack, null, {}, { home = true })
        assertTrue(TestHome.awaitOnEdt(60_000) { home })
        // single fails when zero or several instances match the selected id, so the install must
        // leave exactly one selected instance.
        val inst = ConfigService.config.instances.single { it.id == ConfigService.config.selectedInstanceId }
        assertTrue(inst.isModpack)
        // Loader and loader version are compared as one pair, FABRIC to 0.15.7.
        assertEquals(ModLoader.FABRIC to "0.15.7", inst.loader to inst.loaderVersion)
        val dir = File(ConfigService.instancesDir, inst.id)
        assertTrue(File(dir, "mods/fast-render-0.5.0-fabric.jar").isFile)
        // The server-tools jar must be absent, while the fabric mod jar and the config file are
        // present.
        assertFalse(File(dir, "mods/server-tools-1.0.0.jar").exists())
        assertTrue(File(dir, "config/pack.txt").isFile)
        assertTrue(tmpPacks().isEmpty())
    }

    @Test
    fun cancelRollsBack() {
        val countBefore = ConfigService.config.instances.size
        ModpackService.startModpackInstall(pack)
        // Cancellation waits until the session reports DOWNLOADING, so by then an instance id
        // exists to roll back.
        assertTrue(TestHome.awaitOnEdt { ModpackService.activeSession?.stage == ModpackInstallStage.DOWNLOADING })
        // assertNotNull returns the id as non-null, and the folder check below uses it.
        val id = assertNotNull(ModpackService.currentInstanceId)
        ModpackService.cancelActiveInstall()
        assertTrue(TestHome.awaitOnEdt { ModpackService.activeSession == null })
        // Rollback is checked three ways: the instance folder is gone, no temporary pack entries
        // remain, and the instance count is back to its earlier value.
        assertFalse(File(ConfigService.instancesDir, id).exists())
        assertTrue(tmpPacks().isEmpty())
        assertEquals(countBefore, ConfigService.config.instances.size)
    }

    @Test
    fun mcpackExportImportRoundTrip() = runBlocking {
        val src = Instance("mc-src", "Исходная", "1.20.1", ModLoader.FABRIC)
        val dst = Instance("mc-dst", "Целевая", "1.20.1", ModLoader.FABRIC)
        // Both instances are added on the EDT through invokeAndWait, so they are in the config
        // before the project install below.
        SwingUtilities.invokeAndWait { ConfigService.addInstance(src); ConfigService.addInstance(dst) }
        val lib = ModrinthHit("ApiLib01", "mod", "api-lib", null, "API Lib", "")
        // installProject is a suspend call, run here inside runBlocking. Its jar and its project
        // record are what the export has to carry.
        assertTrue(ModrinthService.installProject(lib, src).isSuccess)
        // A plain config file whose text the import must reproduce in dst.
        File(ConfigService.instancesDir, "mc-src/config/a.txt").apply { parentFile.mkdirs(); writeText("x") }

        val out = File(ConfigService.dataDir, "export/src.mcpack")
        assertTrue(McpackService.exportMcpack(src, out).isSuccess)
        // inspectMcpack reads the manifest back out of the archive, and the source instance's name
        // must survive the export.
        assertEquals("Исходная", McpackService.inspectMcpack(out).manifest?.name)

        var done = false
        // The callback sets done, and the file checks run only after it fires.
        McpackService.startImportMcpack(dst, out) { done = true }
        assertTrue(TestHome.awaitOnEdt { done })
        assertEquals("x", File(ConfigService.instancesDir, "mc-dst/config/a.txt").readText())
        assertTrue(File(ConfigService.instancesDir, "mc-dst/mods/api-lib-1.0.0-fabric.jar").isFile)
        // dst's installed projects must be exactly ApiLib01, the same as the source.
        assertEquals(setOf("ApiLib01"), ModrinthService.getInstalledProjects(dst).keys)
    }

    @Test
    fun mcpackImportOfMissingArchiveReportsFailure() {
        val dst = Instance("mc-missing", "Пустая", "1.20.1", ModLoader.FABRIC)
        SwingUtilities.invokeAndWait { ConfigService.addInstance(dst) }
        var done = false
        var failure: Exception? = null
        // The callback receives the Exception, which is null when nothing failed. This path is
        // never written, so the import must report a failure.
        McpackService.startImportMcpack(dst, File(ConfigService.dataDir, "export/missing.mcpack")) { failure = it; done = true }
        assertTrue(TestHome.awaitOnEdt { done })
        assertNotNull(failure)
    }
}
