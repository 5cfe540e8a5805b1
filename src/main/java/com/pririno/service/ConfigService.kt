/*
 * Keeps the launcher's settings, accounts and instances in one LauncherConfig value. The value is
 * loaded when the object is first used and written back to disk whenever it changes. Every update
 * method except closeSettings builds a modified copy of the current config and passes it to save,
 * which swaps the in-memory value and then rewrites the whole JSON file. Two Compose state fields
 * mirror UI values: the settings-panel flag and the clamped UI scale. Instance operations also
 * create or remove each instance's folder under instancesDir.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.model.Instance
import java.io.File
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Single shared holder of launcher settings, persisted as pretty-printed JSON in
 * ~/.pririno/config.json.
 */
object ConfigService {
    /**
     * Created during object initialization, so files beneath it can be written without further
     * checks.
     */
    val dataDir = File(System.getProperty("user.home"), ".pririno").apply { mkdirs() }
    val skinsDir = File(dataDir, "skins").apply { mkdirs() }
    private val configFile = File(dataDir, "config.json")
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Set first by loadConfig during initialization; afterwards only save replaces it, because the
     * setter is private.
     */
    @Volatile
    var config: LauncherConfig = loadConfig()
        private set

    /**
     * Compose state only, never persisted.
     */
    var isSettingsOpen: Boolean by mutableStateOf(false)

    fun closeSettings() { isSettingsOpen = false }

    /**
     * Reads config, so it must stay declared after it. A stored 3.0 shows as 2.0 while config
     * keeps 3.0 until updateUiScale saves.
     */
    var uiScaleState by mutableStateOf(config.uiScale.coerceIn(0.75f, 2.0f))

    val instancesDir: File
        get() {
            // Evaluated on every access: a non-blank customInstancesDir wins, otherwise
            // dataDir/instances is used, and the chosen folder is created each time.
            val custom = config.customInstancesDir
            return if (!custom.isNullOrBlank()) File(custom).apply { mkdirs() }
            else File(dataDir, "instances").apply { mkdirs() }
        }

    /**
     * Runs inside the initializer of config, so configFile and json must be declared above it; the
     * save calls here set config early, and the initializer then stores the same value.
     */
    private fun loadConfig(): LauncherConfig {
        if (!configFile.exists()) {
            // First run: one offline account with a random UUID, selected, and no instances.
            val acc = Account(id = "default", username = "Player", type = AccountType.OFFLINE, uuid = UUID.randomUUID().toString())
            val initial = LauncherConfig(
                selectedInstanceId = null,
                selectedAccountId = acc.id,
                instances = emptyList(),
                accounts = listOf(acc)
            )
            save(initial)
            return initial
        }
        // Unknown keys are ignored, so files with extra fields still decode; any read or decode
        // failure goes to the catch.
        return try {
            json.decodeFromString<LauncherConfig>(configFile.readText())
        } catch (e: Exception) {
            // The undecodable file is kept as config.json.bak before the defaults replace it.
            configFile.renameTo(File(dataDir, "config.json.bak"))
            // Here the defaults come from LauncherConfig's no-argument values, not from the
            // account built in the first-run branch.
            LauncherConfig().also { save(it) }
        }
    }

    /**
     * Called with no argument, this rewrites the current config unchanged.
     */
    fun save(newConfig: LauncherConfig = config) {
        // The in-memory value changes at once on every thread, so saves made in a row from
        // background jobs each start from the previous one.
        config = newConfig
        configFile.writeText(json.encodeToString(newConfig))
    }

    /**
     * Each parameter defaults to the current value, so updateSettings(allocatedMemoryMb = 4096)
     * changes only the memory setting.
     */
    fun updateSettings(
        allocatedMemoryMb: Int = config.allocatedMemoryMb,
        javaPath: String? = config.javaPath,
        autoJava: Boolean = config.autoJava,
        closeOnLaunch: Boolean = config.closeOnLaunch,
        jvmArgs: String = config.jvmArgs,
        windowWidth: Int = config.windowWidth,
        windowHeight: Int = config.windowHeight,
        startFullscreen: Boolean = config.startFullscreen,
        autoOpenConsole: Boolean = config.autoOpenConsole,
        customInstancesDir: String? = config.customInstancesDir,
        enableDiscordRpc: Boolean = config.enableDiscordRpc
    ) = save(config.copy(
        allocatedMemoryMb = allocatedMemoryMb,
        javaPath = javaPath,
        autoJava = autoJava,
        closeOnLaunch = closeOnLaunch,
        jvmArgs = jvmArgs,
        windowWidth = windowWidth,
        windowHeight = windowHeight,
        startFullscreen = startFullscreen,
        autoOpenConsole = autoOpenConsole,
        customInstancesDir = customInstancesDir,
        enableDiscordRpc = enableDiscordRpc
    ))

    fun updateUiScale(scale: Float) {
        // Clamping before both writes keeps state and file in agreement: 0.5 becomes 0.75 and 2.5
        // becomes 2.0.
        val clamped = scale.coerceIn(0.75f, 2.0f)
        uiScaleState = clamped
        save(config.copy(uiScale = clamped))
    }

    /**
     * Neither method checks that the id exists in the list.
     */
    fun selectInstance(id: String) = save(config.copy(selectedInstanceId = id))
    fun selectAccount(id: String) = save(config.copy(selectedAccountId = id))

    fun addAccount(account: Account) {
        // Dropping any entry with the same id turns this into a replace that moves the account to
        // the end, and the account becomes selected.
        val filtered = config.accounts.filterNot { it.id == account.id }
        save(config.copy(accounts = filtered + account, selectedAccountId = account.id))
    }

    fun deleteAccount(id: String) {
        val newAccounts = config.accounts.filterNot { it.id == id }
        // Deleting the selected account falls back to the first remaining one, or null if none
        // remain.
        val newSelected = if (config.selectedAccountId == id) newAccounts.firstOrNull()?.id else config.selectedAccountId
        save(config.copy(accounts = newAccounts, selectedAccountId = newSelected))
    }

    fun addInstance(instance: Instance) {
        // Same replace-and-select behaviour as addAccount, applied to instances.
        save(config.copy(instances = config.instances.filterNot { it.id == instance.id } + instance, selectedInstanceId = instance.id))
        File(instancesDir, instance.id).mkdirs()
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    fun updateInstance(instance: Instance) =
        save(config.copy(instances = config.instances.map { if (it.id == instance.id) instance else it }))

    fun deleteInstance(id: String) {
        val newInstances = config.instances.filterNot { it.id == id }
        val newSelected = if (config.selectedInstanceId == id) newInstances.firstOrNull()?.id else config.selectedInstanceId
        save(config.copy(instances = newInstances, selectedInstanceId = newSelected))
        // The folder is removed only after the config is saved; any failure here is ignored, so
        // the config change stands.
        try { File(instancesDir, id).deleteRecursively() } catch (e: Exception) {}
    }
}
