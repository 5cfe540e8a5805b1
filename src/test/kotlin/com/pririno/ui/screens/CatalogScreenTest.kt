/*
 * Tests CatalogScreen's search and project page, and how SelectCatalogHit handles an earlier
 * selection finishing late. The second test starts one project's loads on a single-thread executor
 * that is blocked, then opens a second project fully, releases the first, and expects the details,
 * team, versions and loading flag to belong to the second. The companion initializer gives this
 * class its own temp user.home.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import com.pririno.service.ConfigService
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthProject
import com.pririno.service.ModrinthTeamMember
import com.pririno.service.ModrinthVersion
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class CatalogScreenTest {
    companion object {
        init {
            System.setProperty("user.home", Files.createTempDirectory("catalog-home").toString())
        }
    }

    // Runs against the stand-in api.modrinth.com (stubs/run).
    @Test
    fun searchShowsMatchingCardsAndOpensProject() = runComposeUiTest {
        ConfigService.addInstance(Instance("cat", "Тест", "1.20.1", ModLoader.FABRIC))
        // Drains the EDT so the added instance is in the config before the screen reads it.
        SwingUtilities.invokeAndWait {}
        setContent { CatalogScreen(onBackClick = {}, onNavigate = {}) }

        onNode(hasSetTextAction()).performTextInput("map")
        // Results arrive asynchronously, so waitUntil polls up to 15 s for the Mini Map card.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Mini Map").fetchSemanticsNodes().isNotEmpty() }
        // The query map must filter out Fast Render.
        onNodeWithText("Fast Render").assertDoesNotExist()

        onNodeWithText("Mini Map").performClick()
        // The project page counts as loaded once version 2.1.0 shows.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("2.1.0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Команда: pixelsmith (Owner)").assertExists()
    }

    // The first project's details arrive only after the second project was opened and loaded.
    @Test
    fun earlierSelectionDoesNotOverwriteLaterDetails() {
        val inst = Instance("cat2", "Тест", "1.20.1", ModLoader.FABRIC)
        // State holders that SelectCatalogHit writes into, owned by the test so they can be read
        // after both selections.
        val selected = mutableStateOf<ModrinthHit?>(null)
        val loading = mutableStateOf(false)
        val details = mutableStateOf<ModrinthProject?>(null)
        val team = mutableStateOf<List<ModrinthTeamMember>>(emptyList())
        val versions = mutableStateOf<List<ModrinthVersion>>(emptyList())
        val version = mutableStateOf<ModrinthVersion?>(null)
        val detailJob = mutableStateOf<Job?>(null)
        val gate = CountDownLatch(1)
        // The executor's only thread parks on gate at once, so coroutines dispatched to it queue
        // until the gate opens.
        val held = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        // Parent job for the first selection's loads, so they can be awaited through its children.
        val heldLoads = Job()
        try {
            // SelectCatalogHit returns a function. Calling it starts FastRndr's loads in the held
            // scope, where they cannot run yet.
            SelectCatalogHit(
                ModrinthHit("FastRndr", "mod", "fast-render", title = "Fast Render"),
                CoroutineScope(held.asCoroutineDispatcher() + heldLoads), selected, loading, false, inst,
                details, team, versions, version, detailJob
            )()
            runBlocking {
                // coroutineScope returns only after the loads launched in it finish, so MiniMapX
                // is fully loaded before the first project's loads are released.
                coroutineScope {
                    SelectCatalogHit(
                        ModrinthHit("MiniMapX", "mod", "mini-map", title = "Mini Map"),
                        this, selected, loading, false, inst, details, team, versions, version, detailJob
                    )()
                }
                // The first project's loads can run only from here, and joinAll waits for them, so
                // their late results have been applied or skipped before the checks.
                gate.countDown()
                heldLoads.children.toList().joinAll()
            }
        } finally {
            // Counted down again in finally so the executor thread is not left waiting if a step
            // above throws. A countDown on a latch already at zero does nothing.
            gate.countDown()
            held.shutdown()
        }

        // Every result must belong to MiniMapX, the later selection, and loading must be false.
        assertEquals("MiniMapX", details.value?.id)
        assertEquals(listOf("pixelsmith"), team.value.map { it.user.username })
        assertEquals(listOf("2.1.0"), versions.value.map { it.version_number })
        assertEquals("2.1.0", version.value?.version_number)
        assertEquals(false, loading.value)
    }
}
