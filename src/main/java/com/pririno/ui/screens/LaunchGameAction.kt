package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Account
import com.pririno.model.Instance
import com.pririno.service.ConfigService
import com.pririno.service.GameConsoleService
import com.pririno.service.LauncherConfig
import com.pririno.service.MinecraftLaunchService
import java.awt.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запуск скачанной сборки: открывает консоль и запускает игру с памятью и Java из настроек.
 * Ошибка запуска попадает в консоль и в launchStatus.
 */
fun launchGameAction(
    instance: Instance,
    account: Account?,
    scope: CoroutineScope,
    launchStatus: MutableState<String?>,
    isLaunching: MutableState<Boolean>,
    config: MutableState<LauncherConfig>
) {
    if (account == null) {
        launchStatus.value = "Выберите аккаунт для запуска"
        isLaunching.value = false
        return
    }
    isLaunching.value = true
    scope.launch {
        try {
            launchStatus.value = "Запуск игры..."
            GameConsoleService.startLaunch(instance)
            val cfg = config.value
            val javaPath = if (cfg.autoJava) null else cfg.javaPath
            MinecraftLaunchService.launch(instance, account, cfg.allocatedMemoryMb, javaPath)
                .onSuccess {
                    launchStatus.value = null
                    if (cfg.closeOnLaunch) {
                        // Лаунчер сворачивается, а не завершается: он следит за игрой до её выхода
                        Frame.getFrames().filter { it.isDisplayable }.forEach { it.extendedState = Frame.ICONIFIED }
                    }
                }
                .onFailure { e ->
                    val message = e.message ?: "Неизвестная ошибка"
                    GameConsoleService.failLaunch(message)
                    launchStatus.value = "Ошибка запуска: $message"
                }
            // Ely.by-токен мог обновиться перед запуском
            config.value = ConfigService.config
        } finally {
            isLaunching.value = false
        }
    }
}
