/*
 * Holds the launcher's settings, current selections, quest counters and its lists of instances and
 * accounts as one immutable value that kotlinx.serialization can encode and decode; a change is
 * made by copying it with new field values.
 */
package com.pririno.service

import com.pririno.model.Account
import com.pririno.model.Instance
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field fills that field from here
 * instead of failing. The selected ids are plain strings that nothing here checks against the
 * instances or accounts lists.
 */
@Serializable
data class LauncherConfig(
    val selectedInstanceId: String? = null,
    val selectedAccountId: String? = null,
    val instances: List<Instance> = emptyList(),
    val accounts: List<Account> = emptyList(),
    val allocatedMemoryMb: Int = 4096,
    val javaPath: String? = null,
    val autoJava: Boolean = true,
    val closeOnLaunch: Boolean = false,
    val jvmArgs: String = "-XX:+UseG1GC",
    val windowWidth: Int = 925,
    val windowHeight: Int = 530,
    val startFullscreen: Boolean = false,
    val autoOpenConsole: Boolean = true,
    val customInstancesDir: String? = null,
    val enableDiscordRpc: Boolean = true,
    val syncSharedWorlds: Boolean = false,
    val syncSharedServers: Boolean = false,
    val externalSyncSourceDir: String? = null,
    val autoCheckUpdates: Boolean = true,
    val advancedSettings: Boolean = false,
    val selectedFrameId: String = "wood",
    val questPlayMinutes: Long = 0,
    val questLaunchCount: Int = 0,
    val questCatalogInstalls: Int = 0,
    val questModpackInstalls: Int = 0,
    val claimedQuestIds: Set<String> = emptySet(),
    val uiScale: Float = 1.0f,
    val winterEasterEggClaimed: Boolean = false
)
