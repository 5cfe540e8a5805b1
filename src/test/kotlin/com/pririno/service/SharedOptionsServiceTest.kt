/*
 * Round-trips an instance's options.txt through SharedOptionsService, syncing from the instance
 * and then back to it for the same game version, and checks that the renderDistance:2 line is
 * still present.
 */
package com.pririno.service

import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class SharedOptionsServiceTest {
    init { TestHome.ensure() }

    @Test
    fun `a modern instance keeps a render distance of 2 chunks after sync back and relaunch`() {
        val dir = File(ConfigService.instancesDir, "opts-modern").apply { mkdirs() }
        val options = File(dir, "options.txt").apply { writeText("version:3465\nrenderDistance:2\nlang:en_us\n") }
        SharedOptionsService.syncFromInstance(dir, "1.20.1")
        SharedOptionsService.syncToInstance(dir, "1.20.1")
        // On failure the message shows the whole file.
        assertTrue("renderDistance:2" in options.readLines(), options.readText())
    }
}
