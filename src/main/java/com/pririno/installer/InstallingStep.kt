package com.pririno.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelProgressBar
import com.pririno.ui.theme.MinecraftTypography

/**
 * Progress page. With an error set, the bar gives way to the message and a way back to the form.
 */
@Composable
fun InstallingStep(
    progress: Float,
    status: String,
    error: String?,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = if (error == null) "Установка..." else "Ошибка установки",
                style = MinecraftTypography.header
            )
            if (error == null) {
                PixelProgressBar(progress = progress, statusText = status)
            } else {
                Text(
                    text = error,
                    style = MinecraftTypography.body.copy(color = Color(0xFFFF5555))
                )
            }
        }

        if (error != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                PixelButton(
                    text = "Повторить",
                    onClick = onRetry,
                    style = PixelButtonStyle.AMBER,
                    height = 44.dp,
                    fontSize = 16
                )
            }
        }
    }
}
