/*
 * Launches one of two Compose Desktop windows: the installer, a 900×600 window showing App(), or
 * the uninstaller, a non-resizable 520×280 window centred on screen showing UninstallerScreen.
 * main always starts the installer. The uninstaller entry takes an optional directory argument and
 * resolves it through InstallationManager.detectInstallDir. It then hands that result to the
 * screen along with exitApplication, so the screen can close the whole application.
 */
package com.pririno.installer

import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.io.File

fun main() = runInstallerApplication()

fun runInstallerApplication() = application {
        val position = rememberWindowPosition()
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(
                position = position,
                width = 900.dp,
                height = 600.dp
            ),
            title = "Установка MeLauncher",
            icon = painterResource("icons/icon.png"),
            undecorated = false
        ) {
            App()
        }
    }

fun runUninstallerApplication(dirArg: String? = null) = application {
    // A null dirArg is passed straight through, leaving detectInstallDir to decide the directory.
    val installDir = InstallationManager.detectInstallDir(dirArg)

    val position = WindowPosition(Alignment.Center)
    Window(
        onCloseRequest = ::exitApplication,
        state = rememberWindowState(
            position = position,
            width = 520.dp,
            height = 280.dp
        ),
        title = "Удаление MeLauncher",
        icon = painterResource("icons/icon.png"),
        resizable = false
    ) {
        UninstallerScreen(
            installDir = installDir,
            onExit = ::exitApplication
        )
    }
}
