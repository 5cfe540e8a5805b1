package com.pririno.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.service.GameConsoleService
import com.pririno.service.ResourceService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

@Composable
internal fun BoxScope.HomeScreenPanelContent(
    isGameRunning: Boolean,
    selectedInstance: Instance?
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // remember keeps the bitmap across recompositions, so the file is loaded once while this
        // stays in the composition.
        val appIcon = remember { ResourceService.loadBitmap("icons/icon.png") }
        // If the icon fails to load, the image is skipped and the layout starts at the spacer.
        if (appIcon != null) {
            // FilterQuality.None keeps the pixel-art icon sharp when it is scaled up to 140dp.
            Image(
                bitmap = appIcon,
                contentDescription = "Minecraft",
                modifier = Modifier.size(140.dp),
                filterQuality = FilterQuality.None
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        val isStopping = GameConsoleService.isStopping()
        Text(
            text = when {
                // Stopping is checked before running, so the stopping label wins while the game
                // still reports as running.
                isStopping -> "Остановка игры..."
                isGameRunning -> "Майнкрафт запущен!"
                else -> "Майнкрафт запускается..."
            },
            style = MinecraftTypography.header.copy(
                color = when {
                    // Stopping and starting share the same orange; only the running state uses the
                    // themed green.
                    isStopping -> Color(0xFFFFAF4A)
                    isGameRunning -> themed(Color(0xFF88E042))
                    else -> Color(0xFFFFAF4A)
                },
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The loader shows "Vanilla" when there is no instance or the instance has no loader.
        Text(
            text = "${selectedInstance?.name} • ${selectedInstance?.gameVersion} • ${selectedInstance?.loader?.displayName ?: "Vanilla"}",
            style = TextStyle(
                color = Color(0xFFD4CEC7),
                fontSize = 20.sp,
                fontFamily = minecraftFontFamily
            )
        )
        Spacer(modifier = Modifier.height(28.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            PixelButton(
                text = "Открыть консоль",
                onClick = { GameConsoleService.openConsole() },
                style = PixelButtonStyle.GRAY,
                height = 54.dp,
                fontSize = 18,
                horizontalPadding = 28.dp
            )
            if (isGameRunning) {
                // Shown only while running, and disabled once stopping starts, so repeated clicks
                // cannot call stopGame again.
                PixelButton(
                    text = if (isStopping) "Остановка..." else "Остановить игру",
                    onClick = { GameConsoleService.stopGame() },
                    style = PixelButtonStyle.RED,
                    height = 54.dp,
                    enabled = !isStopping,
                    fontSize = 18,
                    horizontalPadding = 28.dp
                )
            }
        }
    }
}
