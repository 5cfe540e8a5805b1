package com.pririno.installer

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.pririno.ui.components.PixelPanel
import kotlinx.coroutines.delay
import java.io.File
import kotlin.system.exitProcess

/**
 * The installer window opens in the middle of the screen.
 */
@Composable
fun rememberWindowPosition(): WindowPosition = remember { WindowPosition(Alignment.Center) }

/**
 * Holds the wizard's state and shows the current step. On finish it starts the installed
 * launcher if that was chosen, then ends the installer.
 */
@Composable
fun App() {
    val coroutineScope = rememberCoroutineScope()
    val installPath = remember { mutableStateOf(InstallationManager.getDefaultInstallPath(false)) }
    val forAllUsers = remember { mutableStateOf(false) }
    val createDesktopShortcut = remember { mutableStateOf(true) }
    val createStartMenuShortcut = remember { mutableStateOf(true) }
    val step = remember { mutableStateOf(InstallerStep.CONFIG) }
    val progress = remember { mutableStateOf(0f) }
    val statusText = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val launchOnFinish = remember { mutableStateOf(true) }
    val remainingSeconds = remember { mutableStateOf(10) }

    val onExit: (Boolean, String) -> Unit = { launch, path ->
        if (launch) launchInstalledLauncher(File(path))
        exitProcess(0)
    }

    val stepContent = remember {
        InstallStepContent(
            coroutineScope, onExit, installPath, forAllUsers, createDesktopShortcut, createStartMenuShortcut,
            step, progress, statusText, errorMessage, launchOnFinish, remainingSeconds
        )
    }

    // The finish page closes by itself when the countdown runs out, with the launch choice
    // made so far.
    LaunchedEffect(step.value) {
        if (step.value == InstallerStep.FINISHED) {
            while (remainingSeconds.value > 0) {
                delay(1000)
                remainingSeconds.value -= 1
            }
            onExit(launchOnFinish.value, installPath.value)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF141211))
            .padding(16.dp)
    ) {
        PixelPanel(modifier = Modifier.fillMaxSize()) {
            AnimatedContent(targetState = step.value, modifier = Modifier.padding(14.dp)) { currentStep ->
                stepContent(this, currentStep)
            }
        }
    }
}

/**
 * Starts what the installer wrote: MeLauncher.exe, else the hidden .vbs, the .cmd or the .bat
 * on Windows, the MeLauncher script elsewhere.
 */
internal fun launchInstalledLauncher(dir: File) {
    try {
        val command = if (InstallationManager.isWindows()) {
            val exe = File(dir, "MeLauncher.exe")
            val vbs = File(dir, "MeLauncher.vbs")
            val cmd = File(dir, "MeLauncher.cmd")
            when {
                exe.exists() -> listOf(exe.absolutePath)
                vbs.exists() -> listOf("wscript", vbs.absolutePath)
                cmd.exists() -> listOf("cmd", "/c", cmd.absolutePath)
                else -> listOf("cmd", "/c", File(dir, "MeLauncher.bat").absolutePath)
            }
        } else {
            listOf(File(dir, "MeLauncher").absolutePath)
        }
        ProcessBuilder(command).directory(dir).inheritIO().start()
    } catch (_: Exception) {}
}
