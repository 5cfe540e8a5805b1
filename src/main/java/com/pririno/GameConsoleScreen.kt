/*
 * Shows a full-screen game console over the launcher, reading every value from GameConsoleService:
 * running and stopping flags, the active instance, the exit code, the crash message and the log
 * lines. The header status text is picked in a fixed order of priority. Stop calls the service
 * directly. Kill, and close while the game runs, only set a local flag that opens a ConsoleModal
 * with a confirm or warning content. That content gets the same MutableState, so it can clear the
 * flag itself. The log list jumps to its last line whenever the line count changes.
 */
package com.pririno

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConsoleLogLevel
import com.pririno.service.GameConsoleService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.console.CloseWarningContent
import com.pririno.ui.console.KillConfirmContent
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Консоль игры поверх лаунчера: строки лога с уровнями, остановка и принудительное завершение,
 * причина сбоя. Закрытие при запущенной игре сначала спрашивает подтверждение.
 */
@Composable
fun GameConsoleScreen(onClose: () -> Unit) {
    // These flags live only while this screen is composed, so a reopened console starts with both
    // modals hidden.
    val showKillConfirmModal = remember { mutableStateOf(false) }
    val showCloseWarningModal = remember { mutableStateOf(false) }
    val lines = GameConsoleService.logLines
    val listState = rememberLazyListState()
    // Следуем за новыми строками
    LaunchedEffect(lines.size) {
        // The guard matters because an empty list would give index -1.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1)
    }
    val isRunning = GameConsoleService.isGameRunning
    val isStopping = GameConsoleService.isStopping

    // The click handler is empty and has no indication, so it swallows clicks that would otherwise
    // reach the launcher underneath this 0xB3-alpha scrim.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(modifier = Modifier.fillMaxSize().padding(28.dp)) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Консоль игры", style = MinecraftTypography.header.copy(fontSize = 20.sp))
                        val instance = GameConsoleService.activeInstance
                        val exitCode = GameConsoleService.exitCode
                        // Stopping is checked before running, so a game that is being stopped
                        // shows "Остановка...". The crash check comes before the exit code, so a
                        // crashed run shows "Ошибка" even when an exit code is set.
                        val status = when {
                            isStopping -> "Остановка..."
                            isRunning -> "Игра запущена"
                            GameConsoleService.hasCrashError -> "Ошибка"
                            exitCode != null -> "Завершена (код $exitCode)"
                            else -> "Подготовка к запуску..."
                        }
                        // listOfNotNull drops the instance part when there is no active instance.
                        // The caption is then just the status; otherwise it reads "name • version
                        // • status".
                        Text(
                            text = listOfNotNull(instance?.let { "${it.name} • ${it.gameVersion}" }, status).joinToString(" • "),
                            style = MinecraftTypography.caption
                        )
                    }
                    // Stop and kill appear only while the game runs. Stop is disabled while
                    // stopping, so it can't be sent twice, but kill stays enabled during a slow
                    // stop.
                    if (isRunning) {
                        PixelButton(
                            text = if (isStopping) "Остановка..." else "Остановить",
                            onClick = { GameConsoleService.stopGame() },
                            style = PixelButtonStyle.AMBER,
                            height = 40.dp,
                            enabled = !isStopping,
                            fontSize = 14
                        )
                        PixelButton(
                            text = "Убить процесс",
                            onClick = { showKillConfirmModal.value = true },
                            style = PixelButtonStyle.RED,
                            height = 40.dp,
                            fontSize = 14
                        )
                    }
                    // While the game runs, close only opens the warning modal, and onClose is left
                    // to that modal.
                    PixelButton(
                        text = "Закрыть",
                        onClick = { if (isRunning) showCloseWarningModal.value = true else onClose() },
                        style = PixelButtonStyle.GRAY,
                        height = 40.dp,
                        fontSize = 14
                    )
                }
                val crashMessage = GameConsoleService.lastErrorMessage
                // Both conditions are needed: the crash flag without a message, or a message
                // without the flag, shows no crash line.
                if (GameConsoleService.hasCrashError && crashMessage != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Причина сбоя: $crashMessage",
                        style = TextStyle(color = Color(0xFFFF5555), fontSize = 14.sp, fontFamily = minecraftFontFamily)
                    )
                }
                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the log box all the height left under the header and the
                // optional crash line.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(themed(Color(0xFF0F0D0C)))
                        .padding(8.dp)
                ) {
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        // A stable id key keeps each row's identity as new lines are added to the
                        // list.
                        items(lines, key = { it.id }) { line ->
                            Text(
                                text = "[${line.timestamp}] ${line.text}",
                                style = TextStyle(
                                    color = when (line.level) {
                                        ConsoleLogLevel.ERROR -> Color(0xFFFF5555)
                                        ConsoleLogLevel.WARN -> Color(0xFFFFAF4A)
                                        ConsoleLogLevel.INFO -> Color(0xFFD4CEC7)
                                    },
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                    }
                }
            }
        }
        // The modals are declared after the panel in the same Box, so they draw above it.
        if (showKillConfirmModal.value) {
            ConsoleModal { KillConfirmContent(showKillConfirmModal).invoke(this) }
        }
        if (showCloseWarningModal.value) {
            // The two contents are called differently: the kill confirm is invoked with the
            // modal's BoxScope, while the close warning's Content is called as an extension inside
            // it.
            ConsoleModal { with(CloseWarningContent(onClose, showCloseWarningModal)) { Content() } }
        }
    }
}

/**
 * A second scrim at alpha 0x99 with its own click sink, so while a modal is open taps never reach
 * the console buttons. The content sits in a 440 dp panel.
 */
@Composable
private fun ConsoleModal(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(modifier = Modifier.width(440.dp), contentPadding = 18.dp, content = content)
    }
}
