package com.pririno

import androidx.compose.ui.window.application
import com.pririno.installer.SelfUpdaterWindow
import com.pririno.installer.runUninstallerApplication
import com.pririno.service.ConfigService
import com.pririno.service.DiscordRpcService
import com.pririno.service.SelfUpdateService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Start of the launcher jar. `--self-update …` (built by SelfUpdateService) runs the updater and
 * `--uninstall --dir=<dir>` (written by InstallationManager's scripts) the uninstaller; anything
 * else opens the launcher.
 */
fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "--self-update" -> SelfUpdaterWindow.run(args)
        "--uninstall" -> runUninstallerApplication(
            args.firstOrNull { it.startsWith("--dir=") }?.removePrefix("--dir=")
        )
        else -> {
            SelfUpdateService.cleanupTempFiles()
            DiscordRpcService.start()
            if (ConfigService.config.autoCheckUpdates) {
                CoroutineScope(Dispatchers.IO).launch { SelfUpdateService.checkForUpdates(silent = true) }
            }
            StartupDiagnostics.finishPhase("1) Сервисы запущены")
            application { launcherAppContent(this) }
        }
    }
}
