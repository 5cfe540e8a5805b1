package com.pririno.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Instance
import com.pririno.service.McpackService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.util.PlatformUtils

import java.io.File

@Composable
fun McpackExportDialog(instance: Instance, onDismiss: () -> Unit) {
    val home = File(System.getProperty("user.home"))
    // Quick-pick targets, resolved for English and Russian locales.
    val desktopDir = remember { listOf("Desktop", "Рабочий стол").map { File(home, it) }.firstOrNull { it.exists() } ?: home }
    // The first existing candidate wins. Otherwise the home directory is used, so the quick-pick
    // targets are never null.
    val downloadsDir = remember { listOf("Downloads", "Загрузки").map { File(home, it) }.firstOrNull { it.exists() } ?: home }

    var fileName by remember { mutableStateOf("${instance.name}.mcpack") }
    var targetDir by remember { mutableStateOf(desktopDir) }
    var statusText by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    // A tap anywhere on the dim backdrop outside the panel closes the dialog.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xD90D0C0B).themed())
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler consumes taps inside the panel, so they never reach the
        // backdrop's onDismiss and the dialog stays open while it is being filled in.
        PixelPanel(
            modifier = Modifier.width(560.dp).wrapContentHeight()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            contentPadding = 24.dp,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Экспорт (.mcpack)", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                    PixelButton("X", onDismiss, style = PixelButtonStyle.GRAY, height = 36.dp, fontSize = 14)
                }
                Spacer(Modifier.height(14.dp))
                Text("Имя файла:", color = Color(0xFFCCCCCC), fontSize = 14.sp, fontFamily = minecraftFontFamily)
                Spacer(Modifier.height(6.dp))
                // Editing the name clears the previous status, so a stale success or error line
                // does not describe a file name that has since changed.
                PixelTextField(fileName, { fileName = it; statusText = null }, "${instance.name}.mcpack", Modifier.fillMaxWidth())
                Spacer(Modifier.height(14.dp))
                Text("Папка: ${targetDir.absolutePath}", color = Color(0xFFAAAAAA), fontSize = 13.sp, fontFamily = minecraftFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Buttons are highlighted by comparing absolute paths. If neither Desktop nor
                    // Downloads exists, both resolve to the home directory, and both buttons turn
                    // green at once.
                    PixelButton("Рабочий стол", { targetDir = desktopDir }, modifier = Modifier.weight(1f),
                        style = if (targetDir.absolutePath == desktopDir.absolutePath) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                        height = 36.dp, fontSize = 13)
                    PixelButton("Загрузки", { targetDir = downloadsDir }, modifier = Modifier.weight(1f),
                        style = if (targetDir.absolutePath == downloadsDir.absolutePath) PixelButtonStyle.GREEN else PixelButtonStyle.GRAY,
                        height = 36.dp, fontSize = 13)
                    PixelButton("Выбрать...", {
                        val picked = PlatformUtils.chooseDirectory("Папка для сохранения", targetDir)
                        // A null pick keeps the current folder.
                        if (picked != null) targetDir = picked
                    }, modifier = Modifier.weight(1f), style = PixelButtonStyle.BLUE, height = 36.dp, fontSize = 13)
                }
                if (statusText != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(statusText!!, color = if (isError) Color(0xFFFF5555) else Color(0xFF88E042).themed(), fontSize = 13.sp, fontFamily = minecraftFontFamily)
                }
                Spacer(Modifier.height(18.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    PixelButton("Отмена", onDismiss, style = PixelButtonStyle.GRAY, height = 40.dp, fontSize = 14)
                    Spacer(Modifier.width(10.dp))
                    PixelButton("Экспортировать", {
                        // A blank or whitespace-only name falls back to the instance name. The
                        // extension is added only when it is missing, matched case-insensitively.
                        // For example, "World" becomes "World.mcpack", while "pack.MCPACK" is kept
                        // as typed.
                        val base = fileName.trim().ifEmpty { instance.name }
                        val name = if (base.endsWith(".mcpack", ignoreCase = true)) base else "$base.mcpack"
                        val out = File(targetDir, name)
                        // Failures come back in the Result and are shown inline. The dialog stays
                        // open after both success and failure.
                        val result = McpackService.exportMcpack(instance, out)
                        if (result.isSuccess) {
                            isError = false
                            statusText = "Сохранено: ${out.absolutePath}"
                        } else {
                            isError = true
                            // A generic text is shown when the exception carries no message.
                            statusText = "Ошибка: ${result.exceptionOrNull()?.message ?: "не удалось сохранить"}"
                        }
                    }, style = PixelButtonStyle.GREEN, height = 40.dp, fontSize = 14)
                }
            }
        }
    }
}
