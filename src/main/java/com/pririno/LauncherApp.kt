package com.pririno

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState

import com.pririno.service.AppWindowMode
import com.pririno.service.DiscordRpcService
import com.pririno.service.ResourceService
import com.pririno.service.WinterEasterEggState
import com.pririno.service.WinterEggAudio
import com.pririno.ui.theme.ThemeManager
import com.pririno.ui.theme.minecraftFontFamily

import java.awt.Toolkit

@Composable
internal fun LauncherApp(applicationScope: ApplicationScope) {
    // --- [ICON] иконка по теме, с запасной icons/icon.png; кэшируется сам Bitmap ---
    val iconPath = ThemeManager.current.iconPath
    LaunchedEffect(Unit) {
        // Основной UI показан.
        StartupDiagnostics.finishPhase("2) Видимый UI показан")
    }
    // Runs again whenever the theme's iconPath changes.
    LaunchedEffect(iconPath) {
        // Видимый UI уже смонтирован, можно прогреть кеш иконок тем.
        ResourceService.prewarmThemeIcons(scope = null, includeCurrentTheme = true)
    }
    // Reloaded only when iconPath changes. If both the theme icon and the fallback fail, this
    // stays null and the window gets no icon.
    val iconBmp = remember(iconPath) {
        ResourceService.loadBitmap(iconPath)
            ?: ResourceService.loadBitmap("icons/icon.png")
    }
    val iconPainter = iconBmp?.let { BitmapPainter(it) }
    // --- [END ICON] ---
    // --- [WINTER EASTER EGG] Иконка окна подарка (icons/winter_gift_icon.png), fallback на основную ---
    val giftIconBmp = remember {
        ResourceService.loadBitmap("icons/winter_gift_icon.png")
    }
    // Falls back to the launcher icon, so it is null only when both icons failed to load.
    val giftIconPainter = giftIconBmp?.let { BitmapPainter(it) } ?: iconPainter
    // --- [END WINTER EASTER EGG ICON] ---

    // Единый глобальный шрифт приложения — Minecraft.
    // Кэшируем через remember, чтобы тему не пересобирать при каждой рекомпозиции.
    val appTypography = remember {
        val minecraftFont = minecraftFontFamily
        Typography(
            bodyLarge = TextStyle(fontFamily = minecraftFont, fontSize = 16.sp),
            bodyMedium = TextStyle(fontFamily = minecraftFont, fontSize = 14.sp),
            bodySmall = TextStyle(fontFamily = minecraftFont, fontSize = 12.sp),
            titleLarge = TextStyle(fontFamily = minecraftFont, fontSize = 22.sp),
            titleMedium = TextStyle(fontFamily = minecraftFont, fontSize = 16.sp),
            labelLarge = TextStyle(fontFamily = minecraftFont, fontSize = 14.sp),
            labelMedium = TextStyle(fontFamily = minecraftFont, fontSize = 12.sp)
        )
    }

    // --- [WINTER EASTER EGG] Переключение на окно игры в полноэкранном режиме без рамки ---
    val currentWindowMode = WinterEasterEggState.windowMode
    // Every mode except LAUNCHER shows the gift window. Changing windowMode removes one Window
    // from composition and creates the other.
    if (currentWindowMode == AppWindowMode.LAUNCHER) {
        // Окно лаунчера
        val launcherWindowState = rememberWindowState(
            placement = WindowPlacement.Maximized,
            width = 1100.dp,
            height = 700.dp
        )
        // Keyed on applicationScope, so recompositions reuse one close handler and the Window
        // keeps a stable callback.
        val onLauncherCloseRequest = remember(applicationScope) {
            {
                // При закрытии лаунчера принудительно завершаем процесс.
                // 1) Останавливаем DiscordRPC (если ещё жив)
                try {
                    // Any exception from stopping Discord RPC is swallowed, so a failure here
                    // never blocks stopping music and exiting.
                    DiscordRpcService.stop()
                } catch (_: Exception) {
                }
                // 2) Останавливаем фоновую музыку.
                WinterEggAudio.stopBgm()
                // 3) Закрываем Compose Application.
                applicationScope.exitApplication()
                // 4) Страховка: через 500 мс принудительно останавливаем JVM.
                Thread {
                    try {
                        // An interrupt cuts the wait short and the halt runs at once.
                        Thread.sleep(500)
                    } catch (_: InterruptedException) {
                    }
                    // halt(0) ends the JVM without running shutdown hooks. It fires only if the
                    // process is still alive 500 ms after exitApplication. The thread is a daemon,
                    // so it never keeps the JVM alive by itself and dies silently on a normal
                    // exit.
                    Runtime.getRuntime().halt(0)
                }.apply { isDaemon = true }.start()
            }
        }
        Window(
            onCloseRequest = onLauncherCloseRequest,
            state = launcherWindowState,
            title = "MeLauncher",
            icon = iconPainter
        ) {
            MainWindowContent(iconPath = iconPath, appTypography = appTypography)(this)
        }
    } else {
        // Окно подарка (любой режим, кроме LAUNCHER), полноэкранное и без рамки.
        val screenSize = remember { Toolkit.getDefaultToolkit().screenSize }
        val gameWindowState = rememberWindowState(
            placement = WindowPlacement.Fullscreen,
            width = screenSize.width.dp,
            height = screenSize.height.dp
        )
        Window(
            onCloseRequest = remember {
                // Крестик окна подарка: возвращаем пользователя в лаунчер без получения подарка.
                {
                    // Closing the gift window returns to the launcher instead of exiting the
                    // application.
                    WinterEasterEggState.exitWithoutClaimToLauncher()
                }
            },
            state = gameWindowState,
            title = "Новогодний подарок",
            icon = giftIconPainter,
            undecorated = true,
            transparent = false
        ) {
            GiftWindowContent(appTypography = appTypography)(this)
        }
    }
    // --- [END WINTER EASTER EGG] ---
}

/**
 * Held in top-level vals, so each composable lambda is one instance reused everywhere.
 *
 * Forwards the ApplicationScope that LauncherApp needs to exit the application.
 */
internal val launcherAppContent: @Composable (ApplicationScope) -> Unit = { LauncherApp(it) }
