/*
 * Checks shared-world sync in both directions. With syncSharedWorlds on and syncSharedServers off,
 * syncToInstance must copy the external folder's worlds into an instance but not servers.dat.
 * syncFromInstance must then copy a world edited in the instance back out. The test saves these
 * settings first and restores the earlier config in finally.
 */
package com.pririno.service

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class LauncherMigrationServiceTest {
    init { TestHome.ensure() }

    @Test
    fun `shared worlds go into the instance before a launch and back after it`() {
        val external = Files.createTempDirectory("other-launcher").toFile()
        File(external, "saves/World/level.dat").apply { parentFile.mkdirs(); writeText("v1") }
        File(external, "servers.dat").writeText("servers")
        val instanceDir = Files.createTempDirectory("instance").toFile()
        val before = ConfigService.config
        ConfigService.save(before.copy(syncSharedWorlds = true, syncSharedServers = false, externalSyncSourceDir = external.path))
        try {
            LauncherMigrationService.syncToInstance(instanceDir)
            assertEquals("v1", File(instanceDir, "saves/World/level.dat").readText())
            assertFalse(File(instanceDir, "servers.dat").exists())

            // The timestamp is set 5 s ahead, so the edited copy is strictly newer than the
            // external one.
            File(instanceDir, "saves/World/level.dat").apply { writeText("v2"); setLastModified(System.currentTimeMillis() + 5_000) }
            LauncherMigrationService.syncFromInstance(instanceDir)
            assertEquals("v2", File(external, "saves/World/level.dat").readText())
        } finally {
            ConfigService.save(before)
        }
    }
}
