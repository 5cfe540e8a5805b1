package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState
import com.pririno.service.JavaInstallation
import kotlinx.coroutines.CoroutineScope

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
    private val cacheCleanStatus: MutableState<String>,
) : (Any?, Any?, Any?) -> Unit {
}
