package com.pririno.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography

/**
 * Last page; the countdown shown here is run by App, which finishes by itself at zero.
 */
@Composable
fun FinishedStep(
    installPath: String,
    launchOnFinish: Boolean,
    remainingSeconds: Int,
    onLaunchChange: (Boolean) -> Unit,
    onFinishClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = "Установка завершена", style = MinecraftTypography.header)
            Text(text = "MeLauncher установлен в папку:", style = MinecraftTypography.body)
            Text(text = installPath, style = MinecraftTypography.caption)
            InstallerCheckboxItem(
                text = "Запустить MeLauncher",
                checked = launchOnFinish,
                onCheckedChange = onLaunchChange
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (launchOnFinish) "Запуск через $remainingSeconds сек." else "Закрытие через $remainingSeconds сек.",
                style = MinecraftTypography.caption
            )
            PixelButton(
                text = "Готово",
                onClick = onFinishClick,
                style = PixelButtonStyle.GREEN,
                height = 44.dp,
                fontSize = 16
            )
        }
    }
}
