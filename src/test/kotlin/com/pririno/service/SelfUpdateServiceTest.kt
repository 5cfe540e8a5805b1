/*
 * Checks SelfUpdateService's update check and its version comparison. The check result is read
 * directly, but availableUpdate is awaited on the EDT, where the services publish state.
 * Dismissing then records the version in dismissedVersion.
 */
package com.pririno.service

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SelfUpdateServiceTest {
    init { TestHome.ensure() }

    // Runs against the stand-in launcher-updates.example (stubs/run).
    @Test
    fun `the check finds the newer version and dismissing hides it`() = runBlocking {
        val result = SelfUpdateService.checkForUpdates()
        assertTrue(result.hasUpdate)
        assertEquals("1.2.6", result.latestVersion)
        assertTrue(TestHome.awaitOnEdt { SelfUpdateService.availableUpdate?.latestVersion == "1.2.6" })
        SelfUpdateService.dismissUpdate()
        assertEquals("1.2.6", SelfUpdateService.dismissedVersion)
    }

    @Test
    fun `versions compare by number, then by patch suffix`() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(SelfUpdateService.isNewerVersion("1.2.10", "1.2.9"))
        // A leading v is accepted, and 1.3 beats 1.2.9 at the second part.
        assertTrue(SelfUpdateService.isNewerVersion("v1.3", "1.2.9"))
        // A _p suffix makes an otherwise equal version newer.
        assertTrue(SelfUpdateService.isNewerVersion("1.2.5_p1", "1.2.5"))
        // 1.2.5 does not count as newer than 1.2.5.0.
        assertFalse(SelfUpdateService.isNewerVersion("1.2.5", "1.2.5.0"))
        // The numeric base decides before the suffix, so 1.2.4_p9 stays older than 1.2.5.
        assertFalse(SelfUpdateService.isNewerVersion("1.2.4_p9", "1.2.5"))
    }
}
