/*
 * Runs the download and launch services end to end against local hosts and a scripted game, with
 * results read from GameConsoleService's log and state. Only the version-list test has an @Order,
 * so it runs first and the rest follow in an order JUnit picks. The tests cover the version list,
 * downloading and launching a vanilla instance, a crash report, an old version fed through a local
 * proxy, failures for a missing version and for an unwritable or unavailable Java runtime, and the
 * native-library rule for 64-bit Arm.
 */
package com.pririno.service

import androidx.compose.runtime.mutableStateOf
import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.ui.screens.launchGameAction
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertContentEquals
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// Runs against the stand-in Mojang hosts and the stand-in game (stubs/run).
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MinecraftLaunchServiceTest {
    init { TestHome.ensure() }

    /**
     * A random UUID is stored here, yet the launch must pass the offline UUID derived from the
     * name.
     */
    private val steve = Account(id = "offline-steve", username = "Steve", type = AccountType.OFFLINE, uuid = UUID.randomUUID().toString())

    private fun log(text: String) = GameConsoleService.logLines.any { text in it.text }

    /**
     * Stops the game and waits until its exit code is set, so the next launch starts after the
     * process has finished.
     */
    private fun stopGame() {
        GameConsoleService.stopGame()
        assertTrue(TestHome.awaitOnEdt { GameConsoleService.exitCode != null })
    }

    @Test
    @Order(1)
    fun `the version list is the stand-in's manifest`() = runBlocking {
        // Runs first, before anything loaded the list: the screens show the list kept on disk, then load it.
        File(ConfigService.dataDir, "version_manifest.json").writeText("""{"versions":[{"id":"1.20.1","type":"release"}]}""")
        MinecraftVersionService.getCachedVersionsFast()
        val versions = MinecraftVersionService.getVersions()
        assertEquals(listOf("1.20.2", "23w31a", "1.20.1", "1.5.2"), versions.map { it.id })
        assertEquals("snapshot", versions[1].type)
    }

    @Test
    fun `a new version is downloaded, launched, and the console shows the game`() {
        val inst = Instance(id = "vanilla-1201", name = "Ванилла", gameVersion = "1.20.1", loader = ModLoader.VANILLA)
        val launching = mutableStateOf(false)
        val status = mutableStateOf<String?>(null)
        val config = mutableStateOf(ConfigService.config)
        assertFalse(MinecraftDownloadService.checkInstanceInstalled(inst))
        // The play button downloads a missing version first.
        val downloaded = runBlocking { suspendCoroutine { cont -> MinecraftDownloadService.startInstanceDownload(inst) { cont.resume(it) } } }
        assertTrue(downloaded && MinecraftDownloadService.checkInstanceInstalled(inst))
        assertEquals(1f, MinecraftDownloadService.downloadProgress)
        val launchesBefore = ConfigService.config.questLaunchCount
        // Calls launchGameAction on the Swing event thread with a Dispatchers.Main scope and waits
        // for the call to return.
        SwingUtilities.invokeAndWait {
            launchGameAction(inst, steve, CoroutineScope(Dispatchers.Main), status, launching, config)
        }
        // Two long waits, first for launching to turn false and then for the game's own log line;
        // status is printed on failure to show where the launch stopped.
        assertTrue(TestHome.awaitOnEdt(120_000) { !launching.value }, "status: ${status.value}")
        assertTrue(TestHome.awaitOnEdt(60_000) { log("Sound engine started") }, "status: ${status.value}")
        // A name-based (version 3) UUID of OfflinePlayer: followed by the username, so it is the
        // same on every run.
        val offlineUuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".toByteArray()).toString()
        assertTrue(log("--uuid, $offlineUuid") && log("Setting user: Steve"))
        // Each successful launch raises questLaunchCount by one.
        assertTrue(TestHome.awaitOnEdt { ConfigService.config.questLaunchCount == launchesBefore + 1 })
        assertEquals(ConsoleLogLevel.WARN, GameConsoleService.logLines.first { "Stand-in client" in it.text }.level)
        stopGame()
        assertFalse(GameConsoleService.hasCrashError)

        // The stand-in game crashes with a report when this file is in its folder.
        File(ConfigService.instancesDir, inst.id).resolve("crash-now").writeText("Stand-in test crash")
        // getOrThrow fails the test if the launch call itself fails; the crash that follows is a
        // separate matter.
        runBlocking { MinecraftLaunchService.launch(inst, steve, 1024) }.getOrThrow()
        assertTrue(TestHome.awaitOnEdt(60_000) { GameConsoleService.exitCode != null && GameConsoleService.lastErrorMessage != null })
        assertEquals("Stand-in test crash (код 1)", GameConsoleService.lastErrorMessage)
        // Removed so that later launches of this instance do not crash.
        File(ConfigService.instancesDir, inst.id).resolve("crash-now").delete()
    }

    @Test
    fun `an old version gets its resources through the legacy proxy`() = runBlocking {
        val inst = Instance(id = "legacy-152", name = "Старая", gameVersion = "1.5.2", loader = ModLoader.VANILLA)
        // Downloads 1.5.2 with a progress callback that does nothing and a cancel check that
        // always returns false.
        assertTrue(MinecraftDownloadService.downloadVersion("1.5.2", { _, _ -> }, { false }))
        GameConsoleService.startLaunch(inst)
        MinecraftLaunchService.launch(inst, steve, 1024).getOrThrow()
        assertTrue(TestHome.awaitOnEdt(60_000) { log("Sound engine started") })
        assertTrue(log("Resource list:") && log("(HTTP 200)"))
        assertTrue(File(ConfigService.instancesDir, "legacy-152/resources").isDirectory)
        // The old client asks the proxy for the listing and each file by their absolute S3 URLs.
        val port = GameConsoleService.logLines.firstNotNullOf { Regex("-Dhttp.proxyPort=(\\d+)").find(it.text) }.groupValues[1].toInt()
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        fun get(key: String) = URL("http://s3.amazonaws.com/MinecraftResources/$key").openConnection(proxy).getInputStream().use { it.readBytes() }
        // An empty key asks for the listing, which must name the music file.
        assertTrue("<Key>music/calm1.ogg</Key>" in get("").decodeToString())
        val index = MinecraftDownloadService.json.decodeFromString<AssetIndex>(File(MinecraftDownloadService.indexesDir, "pre-1.6.json").readText())
        val hash = index.objects.getValue("music/calm1.ogg").hash
        // The proxy must return the same bytes as the object stored under its hash, in a folder
        // named by the hash's first two characters.
        assertContentEquals(File(MinecraftDownloadService.objectsDir, "${hash.take(2)}/$hash").readBytes(), get("music/calm1.ogg"))
        stopGame()
    }

    @Test
    fun `a version that is not downloaded fails the launch`() = runBlocking {
        val inst = Instance(id = "missing", name = "Нет", gameVersion = "1.19.4", loader = ModLoader.VANILLA)
        val result = MinecraftLaunchService.launch(inst, steve, 1024)
        assertEquals("Версия 1.19.4 не скачана!", result.exceptionOrNull()?.message)
    }

    @Test
    fun `a Java runtime whose files cannot be written is not installed`() = runBlocking<Unit> {
        // A file where the runtime's bin folder belongs, so bin/java cannot be written.
        val runtime = File(MinecraftDownloadService.runtimeDir, "java-runtime-alpha").apply { mkdirs() }
        // An empty file named bin prevents a bin folder from being created there.
        File(runtime, "bin").writeText("")
        try {
            // Both entry points must report failure: downloadJava by returning false,
            // installMojangJavaRuntime by throwing.
            assertFalse(JavaService.downloadJava(16))
            assertFails { MinecraftDownloadService.installMojangJavaRuntime(null, 16, { _, _ -> }, { false }) }
        } finally {
            // Removes the blocking file so later runtime installs are not affected.
            runtime.deleteRecursively()
        }
    }

    @Test
    fun `a Java runtime that neither Mojang nor Adoptium serves fails the install`() = runBlocking<Unit> {
        // Version 25 is expected to be served by neither download source, so the call must throw.
        assertFails { MinecraftDownloadService.installMojangJavaRuntime(null, 25, { _, _ -> }, { false }) }
    }

    @Test
    fun `a 64-bit Arm machine takes the Arm natives`() {
        val arch = System.getProperty("os.arch")
        // os.arch is changed only for this check and restored in finally; aarch64 must satisfy a
        // rule that asks for arm64.
        System.setProperty("os.arch", "aarch64")
        try {
            assertTrue(MinecraftDownloadService.isAllowedByRules(listOf(RuleItem(os = OsRule(arch = "arm64")))))
        } finally {
            System.setProperty("os.arch", arch)
        }
    }
}
