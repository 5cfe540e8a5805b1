/*
 * Builds the settings overlay. It reads ConfigService.config once and seeds one MutableState per
 * setting from that snapshot. It works out RAM limits from total system memory and loads the
 * detected Java installations off the UI thread. It then passes all of this, with JavaService's
 * download values, to SettingsDialogContent. The states go in as objects, so the dialog reads and
 * edits them in place; this function itself writes nothing back to the config. On dismiss, onClose
 * runs first and then onBackToDashboard.
 */
package com.pririno

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pririno.service.ConfigService
import com.pririno.service.JavaInstallation
import com.pririno.service.JavaService
import com.pririno.ui.dialogs.SettingsDialogContent
import com.pririno.ui.theme.themed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Настройки поверх лаунчера. Значения берутся из config.json при открытии; переключатели
 * сохраняются сразу, текстовые поля — вместе с ними или по кнопке «Готово».
 */
@Composable
fun SettingsScreen(onBackToDashboard: () -> Unit, onClose: () -> Unit) {
    // Tied to this composition, so work the dialog starts in it is cancelled when the settings
    // overlay leaves.
    val coroutineScope = rememberCoroutineScope()
    // Remembered once per opening, so later changes to ConfigService.config aren't seen until the
    // settings are reopened; every field state below copies its start value from this snapshot.
    val config = remember { ConfigService.config }
    val totalRamMb = remember { JavaService.getTotalSystemMemoryMb() }
    // Системе остаётся не меньше 1 ГБ; шаг ползунка — 512 МБ, нижняя граница — 1024 МБ
    val safeMaxRamMb = remember(totalRamMb) { ((totalRamMb - 1024) / 512 * 512).coerceAtLeast(1024) }
    // Больше трёх четвертей памяти — только после подтверждения
    val dangerRamThresholdMb = remember(totalRamMb) { (totalRamMb * 3 / 4 / 512 * 512).coerceAtLeast(1024) }

    val allocatedRamMb = remember { mutableStateOf(config.allocatedMemoryMb) }
    val showRamDangerDialog = remember { mutableStateOf(false) }
    // Width and height are held as strings for text fields. Null Java and instance paths become
    // empty strings below, so the dialog sees "" for unset.
    val windowWidth = remember { mutableStateOf(config.windowWidth.toString()) }
    val windowHeight = remember { mutableStateOf(config.windowHeight.toString()) }
    val customJavaPath = remember { mutableStateOf(config.javaPath ?: "") }
    val autoJava = remember { mutableStateOf(config.autoJava) }
    val closeOnLaunch = remember { mutableStateOf(config.closeOnLaunch) }
    val jvmArgs = remember { mutableStateOf(config.jvmArgs) }
    val startFullscreen = remember { mutableStateOf(config.startFullscreen) }
    val autoOpenConsole = remember { mutableStateOf(config.autoOpenConsole) }
    val customInstancesDir = remember { mutableStateOf(config.customInstancesDir ?: "") }
    val enableDiscordRpc = remember { mutableStateOf(config.enableDiscordRpc) }
    // Starts false and is set true by the first effect, so AnimatedVisibility plays its enter
    // animation instead of appearing already shown.
    val isContentVisible = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableStateOf("game") }
    // A counter whose only job is to key the scan effect; bumping it starts a new Java scan.
    val refreshJavaTrigger = remember { mutableStateOf(0) }
    val cacheCleanStatus = remember { mutableStateOf<String?>(null) }
    // Empty until the first scan finishes, so missingMojangVersions is empty in the meantime.
    var javaInstallations by remember { mutableStateOf<List<JavaInstallation>>(emptyList()) }

    LaunchedEffect(Unit) { isContentVisible.value = true }
    // Поиск запускает `java -version`, поэтому не на UI-потоке; после загрузки список обновляется
    LaunchedEffect(refreshJavaTrigger.value) {
        // If the trigger changes mid-scan, the old effect is cancelled, so only the latest scan's
        // result is assigned. The previous list stays on screen until then.
        javaInstallations = withContext(Dispatchers.IO) { JavaService.getDetectedJavaInstallations() }
    }
    // Major versions of entries that are neither installed nor system ones, recomputed on each
    // recomposition from the current list.
    val missingMojangVersions = javaInstallations.filter { !it.isInstalled && !it.isSystem }.map { it.majorVersion }

    // The empty click handler absorbs taps so nothing under the settings overlay reacts to them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xD90D0C0B).themed())
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = isContentVisible.value,
            enter = fadeIn(tween(180, easing = FastOutSlowInEasing)) + scaleIn(initialScale = 0.96f, animationSpec = tween(180, easing = FastOutSlowInEasing)),
            exit = fadeOut(tween(140, easing = FastOutSlowInEasing)) + scaleOut(targetScale = 0.96f, animationSpec = tween(140, easing = FastOutSlowInEasing))
        ) {
            // The JavaService download values are read here on each composition and passed as
            // plain values, unlike the settings, which go in as MutableStates.
            SettingsDialogContent(
                coroutineScope = coroutineScope,
                onDismiss = {
                    onClose()
                    onBackToDashboard()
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
                isContentVisible = isContentVisible,
                selectedTab = selectedTab,
                javaInstallations = javaInstallations,
                isDownloadingJava = JavaService.isDownloading,
                safeMaxRamMb = safeMaxRamMb,
                missingMojangVersions = missingMojangVersions,
                refreshJavaTrigger = refreshJavaTrigger,
                downloadingMajor = JavaService.downloadingMajorVersion,
                downloadJavaProgress = JavaService.downloadProgress,
                downloadJavaStatusText = JavaService.downloadStatusText,
                cacheCleanStatus = cacheCleanStatus,
            ).invoke(this)
        }
    }
}
