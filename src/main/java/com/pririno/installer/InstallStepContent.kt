/*
 * Routes the installer wizard among its configuration, installing and finished screens. It keeps
 * no state of its own and reads and writes the caller's MutableState holders, so each change
 * recomposes the UI. On install click it resolves the directory, switches to INSTALLING and runs
 * the install in the given coroutine scope, with progress callbacks updating the bar and status
 * text. Success moves to FINISHED. Failure stays on INSTALLING with an error message and a retry
 * back to CONFIG.
 */
package com.pririno.installer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Менеджер контента для каждого шага установки.
 */
class InstallStepContent(
    private val coroutineScope: CoroutineScope,
    private val onExit: (Boolean, String) -> Unit,
    private val installPath: MutableState<String>,
    private val forAllUsers: MutableState<Boolean>,
    private val createDesktopShortcut: MutableState<Boolean>,
    private val createStartMenuShortcut: MutableState<Boolean>,
    private val step: MutableState<InstallerStep>,
    private val progress: MutableState<Float>,
    private val statusText: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val launchOnFinish: MutableState<Boolean>,
    private val remainingSeconds: MutableState<Int>
) {
    /**
     * The screen is chosen from the currentStep argument, not from step.value.
     */
    @Composable
    operator fun invoke(transitionScope: AnimatedContentScope, currentStep: InstallerStep) {
        when (currentStep) {
            InstallerStep.CONFIG -> {
                // Toggling the all-users mode replaces any path the user typed with the default
                // path for the new mode.
                ConfigStep(
                    installPath = installPath.value,
                    forAllUsers = forAllUsers.value,
                    createDesktopShortcut = createDesktopShortcut.value,
                    createStartMenuShortcut = createStartMenuShortcut.value,
                    onInstallPathChange = { installPath.value = it },
                    onForAllUsersChange = { all ->
                        forAllUsers.value = all
                        // При смене режима обновляем путь по умолчанию
                        installPath.value = InstallationManager.getDefaultInstallPath(all)
                    },
                    onDesktopShortcutChange = { createDesktopShortcut.value = it },
                    onStartMenuShortcutChange = { createStartMenuShortcut.value = it },
                    onInstallClick = {
                        // Подготавливаем путь
                        val dir = InstallationManager.resolveInstallDirectory(installPath.value)
                        installPath.value = dir.absolutePath
                        
                        // Переходим к установке
                        step.value = InstallerStep.INSTALLING
                        
                        coroutineScope.launch {
                            // The resolved absolute path was written back before launch, so the
                            // finished screen and onExit see the directory actually used. The
                            // shortcut flags are read only when the coroutine runs.
                            val result = InstallationManager.performInstall(
                                targetDir = dir,
                                createDesktop = createDesktopShortcut.value,
                                createStartMenu = createStartMenuShortcut.value,
                                onProgress = { p, t ->
                                    progress.value = p
                                    statusText.value = t
                                }
                            )
                            
                            // Only success changes the step. On failure the step stays INSTALLING
                            // so the installing screen can show the error.
                            result.onSuccess {
                                step.value = InstallerStep.FINISHED
                            }.onFailure {
                                // A throwable without a message still sets a non-null error,
                                // because null is the cleared state that retry restores.
                                errorMessage.value = it.message ?: "Неизвестная ошибка"
                            }
                        }
                    }
                )
            }
            InstallerStep.INSTALLING -> {
                // Retry clears the error before returning to CONFIG. Progress and status keep
                // their last values until the next install reports.
                InstallingStep(
                    progress = progress.value,
                    status = statusText.value,
                    error = errorMessage.value,
                    onRetry = {
                        errorMessage.value = null
                        step.value = InstallerStep.CONFIG
                    }
                )
            }
            InstallerStep.FINISHED -> {
                // remainingSeconds is only displayed here, since nothing in this class changes it.
                // onExit receives the launch choice and the resolved path.
                FinishedStep(
                    installPath = installPath.value,
                    launchOnFinish = launchOnFinish.value,
                    remainingSeconds = remainingSeconds.value,
                    onLaunchChange = { launchOnFinish.value = it },
                    onFinishClick = {
                        onExit(launchOnFinish.value, installPath.value)
                    }
                )
            }
        }
    }
}
