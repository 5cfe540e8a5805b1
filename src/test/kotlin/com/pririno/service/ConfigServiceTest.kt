/*
 * Checks that when config.json cannot be decoded, ConfigService starts from defaults with no
 * accounts, after first copying the original text to config.json.bak.
 */
package com.pririno.service

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ConfigServiceTest {
    init { TestHome.ensure() }

    @Test
    fun `an undecodable config file is kept aside before the defaults replace it`() {
        // Written before ConfigService loads in this test JVM.
        val file = File(System.getProperty("user.home"), ".pririno/config.json").apply { parentFile.mkdirs() }
        // allocatedMemoryMb holds a string instead of a number, and that alone makes the file
        // undecodable.
        val saved = """{"accounts":[{"id":"a1","username":"Steve","type":"OFFLINE","uuid":"u1"}],"allocatedMemoryMb":"4G"}"""
        file.writeText(saved)
        assertEquals(emptyList(), ConfigService.config.accounts)
        assertEquals(saved, File(ConfigService.dataDir, "config.json.bak").readText())
    }
}
