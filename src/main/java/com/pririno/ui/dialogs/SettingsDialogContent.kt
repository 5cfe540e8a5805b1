package com.pririno.ui.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pririno.service.JavaInstallation
import com.pririno.ui.components.PixelPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Captures the state and values that the settings dialog's content lambda needs,
// and stores them on construction.
internal class SettingsDialogContent(
    private val coroutineScope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val dangerRamThresholdMb: Int,
    private val totalRamMb: Int,
    private val allocatedRamMb: MutableState<Int>,
    private val showRamDangerDialog: MutableState<Boolean>,
    private val windowWidth: MutableState<String>,
    private val windowHeight: MutableState<String>,
    private val customJavaPath: MutableState<String>,
    private val autoJava: MutableState<Boolean>,
    private val closeOnLaunch: MutableState<Boolean>,
    private val jvmArgs: MutableState<String>,
    private val startFullscreen: MutableState<Boolean>,
    private val autoOpenConsole: MutableState<Boolean>,
    private val customInstancesDir: MutableState<String>,
    private val enableDiscordRpc: MutableState<Boolean>,
    private val isContentVisible: MutableState<Boolean>,
    private val selectedTab: MutableState<String>,
    private val javaInstallations: List<JavaInstallation>,
    private val isDownloadingJava: Boolean,
    private val safeMaxRamMb: Int,
    private val missingMojangVersions: List<Int>,
    private val refreshJavaTrigger: MutableState<Int>,
    private val downloadingMajor: Int?,
    private val downloadJavaProgress: Float,
    private val downloadJavaStatusText: String,
    private val cacheCleanStatus: MutableState<String?>,
) {
    /**
     * The AnimatedVisibilityScope receiver arrives as a parameter and is not used.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        PixelPanel(
            // The empty click handler keeps clicks on the panel from reaching the backdrop.
            modifier = Modifier.fillMaxSize().padding(28.dp).clickable(remember { MutableInteractionSource() }, null) { },
            contentPadding = 22.dp
        ) {
            SettingsDialogPixelPanelContent(
                coroutineScope = coroutineScope,
                onClose = {
                    // The panel plays its exit animation before the overlay itself is closed.
                    isContentVisible.value = false
                    coroutineScope.launch {
                        delay(160)
                        onDismiss()
                    }
                },
                dangerRamThresholdMb = dangerRamThresholdMb,
                totalRamMb = totalRamMb,
                allocatedRamMb = allocatedRamMb,
                showRamDangerDialog = showRamDangerDialog,
                windowWidth = windowWidth,
                windowHeight = windowHeight,
                customJavaPath = customJavaPath,
                autoJava = autoJava,
                closeOnLaunch = closeOnLaunch,
                jvmArgs = jvmArgs,
                startFullscreen = startFullscreen,
                autoOpenConsole = autoOpenConsole,
                customInstancesDir = customInstancesDir,
                enableDiscordRpc = enableDiscordRpc,
                selectedTab = selectedTab,
                javaInstallations = javaInstallations,
                isDownloadingJava = isDownloadingJava,
                safeMaxRamMb = safeMaxRamMb,
                missingMojangVersions = missingMojangVersions,
                refreshJavaTrigger = refreshJavaTrigger,
                downloadingMajor = downloadingMajor,
                downloadJavaProgress = downloadJavaProgress,
                downloadJavaStatusText = downloadJavaStatusText,
                cacheCleanStatus = cacheCleanStatus,
            ).invoke(this)
        }
    }
}
