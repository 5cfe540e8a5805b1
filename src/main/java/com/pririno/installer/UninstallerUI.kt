/*
 * Shows an uninstall screen and runs one uninstall at a time through
 * InstallationManager.performUninstall. Five remembered state holders decide what is drawn. Before
 * a run, the checkbox and the Cancel and Delete buttons appear. During a run, only the status text
 * shows, and it is updated from the progress callback. After a success, only a Close button
 * appears. A failed result returns the screen to its starting controls and adds a red error line,
 * so the user can retry or cancel.
 */
package com.pririno.installer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.minecraftFontFamily
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun UninstallerScreen(
    installDir: File,
    onExit: () -> Unit
) {
    // This is read when the launched coroutine calls performUninstall. The checkbox is hidden from
    // then on, so the choice cannot change during a run.
    val removeData = remember { mutableStateOf(false) }
    // Together with isFinished this gives three phases: idle (both false), running (isUninstalling
    // true) and finished (isFinished true). A failure goes back to idle.
    val isUninstalling = remember { mutableStateOf(false) }
    val isFinished = remember { mutableStateOf(false) }
    // Starts as the absolute install path. The first progress callback overwrites it, and nothing
    // restores it.
    val statusText = remember { mutableStateOf("Папка: ${installDir.absolutePath}") }
    // While this is null, no error line is drawn.
    val errorText = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when this composable leaves the composition, which
    // includes an uninstall still in progress.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF141211))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(
            modifier = Modifier.fillMaxSize()
        ) {
            // SpaceBetween keeps the text column at the top and the button row at the bottom of
            // the panel.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Удаление MeLauncher",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = minecraftFontFamily
                    )

                    Text(
                        text = statusText.value,
                        color = Color(0xFFCCCCCC),
                        fontSize = 13.sp,
                        fontFamily = minecraftFontFamily
                    )

                    errorText.value?.let { err ->
                        Text(
                            text = err,
                            color = Color(0xFFFF5555),
                            fontSize = 13.sp,
                            fontFamily = minecraftFontFamily
                        )
                    }

                    // The checkbox only appears in the idle phase.
                    if (!isUninstalling.value && !isFinished.value) {
                        InstallerCheckboxItem(
                            text = "Удалить сборки, миры и настройки",
                            checked = removeData.value,
                            onCheckedChange = { removeData.value = it }
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In the running phase neither branch matches, so the row stays empty and
                    // offers no exit or second start until the result arrives.
                    if (!isUninstalling.value && !isFinished.value) {
                        PixelButton(
                            text = "Отмена",
                            onClick = onExit,
                            style = PixelButtonStyle.GRAY,
                            height = 38.dp,
                            fontSize = 13
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        PixelButton(
                            text = "Удалить",
                            onClick = {
                                isUninstalling.value = true
                                errorText.value = null
                                coroutineScope.launch {
                                    val result = InstallationManager.performUninstall(
                                        installDir = installDir,
                                        removeData = removeData.value,
                                        onProgress = { _, status -> statusText.value = status }
                                    )
                                    // The flag is reset before the result is checked. On failure,
                                    // the idle controls then come back together with the error
                                    // text.
                                    isUninstalling.value = false
                                    if (result.isSuccess) {
                                        isFinished.value = true
                                    } else {
                                        // The generic message is used when there is no exception
                                        // or its message is null.
                                        errorText.value = result.exceptionOrNull()?.message ?: "Ошибка удаления"
                                    }
                                }
                            },
                            style = PixelButtonStyle.RED,
                            height = 38.dp,
                            fontSize = 13
                        )
                    } else if (isFinished.value) {
                        PixelButton(
                            text = "Закрыть",
                            onClick = onExit,
                            style = PixelButtonStyle.GREEN,
                            height = 38.dp,
                            fontSize = 13
                        )
                    }
                }
            }
        }
    }
}
