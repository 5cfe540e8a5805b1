/*
 * Shows the progress of one modpack install session as a modal that blocks the screen behind it.
 * Every value comes from the session passed in: the stage name, whether the button is enabled,
 * which cover is drawn, which progress bar is used and the button label. The modal holds no state
 * of its own besides the click interaction source and the async icon. What the button does is left
 * entirely to onCancel.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ModpackInstallSession
import com.pririno.service.ModpackInstallStage
import com.pririno.service.rememberAsyncImage
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelIndeterminateProgressBar
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelProgressBar
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.themed

/**
 * Окно сборки модпака: обложка, этап, счётчики и прогресс. Отмена недоступна, пока идёт
 * откат или завершение; после ошибки кнопка только закрывает окно.
 */
@Composable
fun ModpackBuilderModal(session: ModpackInstallSession, onCancel: () -> Unit) {
    // The when has no else branch, so it covers every ModpackInstallStage. A new stage must get a
    // label here before the code compiles.
    val stageLabel = when (session.stage) {
        ModpackInstallStage.PREPARING -> "Подготовка"
        ModpackInstallStage.DOWNLOADING -> "Загрузка файлов"
        ModpackInstallStage.EXTRACTING -> "Распаковка"
        ModpackInstallStage.COMPLETING -> "Завершение"
        ModpackInstallStage.CANCELLING -> "Отмена"
    }
    // The button is enabled in PREPARING, DOWNLOADING and EXTRACTING, and disabled in CANCELLING
    // and COMPLETING. This rule looks only at the stage and not at error.
    val canCancel = session.stage != ModpackInstallStage.CANCELLING && session.stage != ModpackInstallStage.COMPLETING

    // The full-screen clickable has an empty handler and no indication. It takes every click
    // outside the panel without a ripple, so controls beneath the modal cannot be pressed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themed(Color(0xD90D0C0B)))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(modifier = Modifier.width(620.dp), contentPadding = 24.dp) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("Сборка модпака", style = MinecraftTypography.header.copy(fontSize = 22.sp))
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Обложка из файла сборки, пока её нет — иконка проекта.
                    if (!session.localCoverPath.isNullOrBlank()) {
                        // The framed local cover, 160 dp wide, is used as soon as localCoverPath
                        // is set and not blank.
                        FramedCoverImage(coverPath = session.localCoverPath, contentDescription = session.title, modifier = Modifier.width(160.dp))
                    } else {
                        // rememberAsyncImage gives null until the icon has loaded. Until then the
                        // dark 90 dp box stays empty, so the text column does not move.
                        val icon = rememberAsyncImage(session.iconUrl)
                        Box(modifier = Modifier.size(90.dp).background(themed(Color(0xFF12100F))), contentAlignment = Alignment.Center) {
                            if (icon != null) {
                                Image(bitmap = icon, contentDescription = session.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(session.title, style = MinecraftTypography.subHeader, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The instance name is shown only when it is not blank and differs from
                        // the title, so the same name is never printed twice.
                        if (session.instanceName.isNotBlank() && session.instanceName != session.title) {
                            Spacer(Modifier.height(4.dp))
                            Text("Сборка: ${session.instanceName}", style = MinecraftTypography.caption.copy(fontSize = 13.sp))
                        }
                        // A blank version and a null loader are both dropped before joining.
                        // Version "1.20.1" with no loader gives "1.20.1", and if both are missing
                        // the string is empty and the line is skipped.
                        val versionLine = listOfNotNull(session.gameVersion.takeIf { it.isNotBlank() }, session.loader?.displayName).joinToString(" • ")
                        if (versionLine.isNotEmpty()) {
                            Spacer(Modifier.height(4.dp))
                            Text(versionLine, style = MinecraftTypography.caption.copy(color = Color(0xFFAAAAAA), fontSize = 13.sp))
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Этап: $stageLabel", style = MinecraftTypography.caption.copy(color = Color(0xFFFFAF4A), fontSize = 13.sp))
                        // The counter appears only once totalCount is positive, for example
                        // "Файлов: 12/40". This avoids "0/0" before the file count is known.
                        if (session.totalCount > 0) {
                            Spacer(Modifier.height(4.dp))
                            Text("Файлов: ${session.downloadedCount}/${session.totalCount}", style = MinecraftTypography.caption.copy(fontSize = 13.sp))
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // An error takes priority over any progress bar. PREPARING and CANCELLING have no
                // measurable progress and show the indeterminate bar. The remaining stages show
                // session.progress.
                if (session.error != null) {
                    Text(session.error, style = MinecraftTypography.caption.copy(color = Color(0xFFFF5555), fontSize = 14.sp))
                } else if (session.stage == ModpackInstallStage.PREPARING || session.stage == ModpackInstallStage.CANCELLING) {
                    PixelIndeterminateProgressBar(statusText = session.statusText)
                } else {
                    PixelProgressBar(progress = session.progress, statusText = session.statusText)
                }
                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // After an error the label becomes "Закрыть", but the press still goes to
                    // onCancel. A disabled button is drawn DARK_GRAY instead of RED.
                    PixelButton(
                        text = if (session.error != null) "Закрыть" else "Отмена",
                        onClick = onCancel,
                        enabled = canCancel,
                        style = if (canCancel) PixelButtonStyle.RED else PixelButtonStyle.DARK_GRAY,
                        height = 42.dp,
                        fontSize = 15
                    )
                }
            }
        }
    }
}
