/*
 * Draws two home-screen panels in Compose: one shown after the game has crashed and one shown
 * while it starts, runs or stops. CrashPanelContent keeps the state it needs as constructor fields
 * and is invoked like a composable inside a BoxScope. It shows a pixel-art scene, the error text
 * and three buttons. Its restore button clears the error, re-downloads the selected instance
 * through MinecraftDownloadService, bumps checkVersionTrigger and, only on success, hands the same
 * shared state holders to launchGameAction. RunningPanelContent combines its isGameRunning flag
 * with GameConsoleService.isStopping to pick its title, colour and stop-button state.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Account
import com.pririno.model.Instance
import com.pririno.service.GameConsoleService
import com.pririno.service.LauncherConfig
import com.pririno.service.MinecraftDownloadService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.service.ResourceService
import com.pririno.ui.theme.themed

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the crash panel's inputs so the restore flow can reach them from inside button callbacks.
 * The MutableState holders belong to the caller: this class writes only checkVersionTrigger and
 * passes launchStatus, isLaunching and config on to launchGameAction.
 */
class CrashPanelContent(
    private val lastErrorMessage: String?,
    private val selectedInstance: Instance?,
    private val selectedAccount: Account?,
    private val coroutineScope: CoroutineScope,
    private val checkVersionTrigger: MutableState<Int>,
    private val launchStatus: MutableState<String?>,
    private val isLaunching: MutableState<Boolean>,
    private val config: MutableState<LauncherConfig>
) {
    /**
     * Lays out, top to bottom in one centred column, the scene canvas, a heading, the error
     * message and a row of action buttons.
     */
    @Composable
    operator fun invoke(panelScope: BoxScope) {
        // ── Error screen content ──────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pixel-art scene
            Canvas(
                modifier = Modifier
                    .width(420.dp)
                    .height(200.dp)
                    .border(2.dp, Color(0xFF3E3A36))
            ) {
                // Every shape below is placed as a fraction of these pixel sizes, so the scene
                // scales with the 420x200 dp canvas.
                val w = size.width
                val h = size.height

                // Sky gradient
                val bands = listOf(
                    Color(0xFFD97B29),
                    Color(0xFFE8983B),
                    Color(0xFFF3B552),
                    Color(0xFFF7CE76)
                )
                // The four sky bands fill the top 78% of the height, which is where the ground
                // later starts. With h = 200 px, each band is 39 px tall. Each band is drawn one
                // pixel taller so that it overlaps the next one and fractional edges leave no
                // seam.
                val bandH = h * 0.78f / bands.size
                bands.forEachIndexed { idx, col -> drawRect(col, Offset(0f, idx * bandH), Size(w, bandH + 1f)) }

                // Sun
                drawRect(Color(0x44FFF6C0), Offset(w * 0.41f, h * 0.14f), Size(w * 0.18f, h * 0.34f))
                // The translucent halo is drawn first and the opaque core second, so the core
                // paints over the halo's centre.
                drawRect(Color(0xFFFFFCE0), Offset(w * 0.43f, h * 0.18f), Size(w * 0.14f, h * 0.26f))

                // Clouds
                fun drawCloud(cx: Float, cy: Float, cw: Float, ch: Float) {
                    // The shadow strip starts at 72% of the cloud height and the body ends at 75%,
                    // so they overlap slightly. The top bump is placed above cy, so the cloud
                    // reaches higher than its nominal origin.
                    drawRect(Color(0xFFD6B98C), Offset(cx, cy + ch * 0.72f), Size(cw, ch * 0.28f))
                    drawRect(Color(0xFFFFF7E6), Offset(cx, cy), Size(cw, ch * 0.75f))
                    drawRect(Color(0xFFFFF7E6), Offset(cx + cw * 0.2f, cy - ch * 0.35f), Size(cw * 0.55f, ch * 0.4f))
                }
                // The left cloud has its body at 0.14h, and its bump rises to about 0.105h.
                drawCloud(w * 0.08f, h * 0.14f, w * 0.22f, h * 0.10f)
                drawCloud(w * 0.70f, h * 0.12f, w * 0.24f, h * 0.11f)

                // Mountains
                val m1 = Path().apply {
                    // This is a trapezoid with a flat top from 0.14w to 0.28w, standing on the
                    // horizon line at 0.78h.
                    moveTo(0f, h * 0.78f); lineTo(w * 0.14f, h * 0.48f)
                    lineTo(w * 0.28f, h * 0.48f); lineTo(w * 0.44f, h * 0.78f); close()
                }
                drawPath(m1, Color(0xFFB5773E))
                val m2 = Path().apply {
                    // The second ridge runs off the right edge, dropping to 0.62h there instead of
                    // coming back to a point.
                    moveTo(w * 0.56f, h * 0.78f); lineTo(w * 0.80f, h * 0.44f)
                    lineTo(w * 0.92f, h * 0.44f); lineTo(w, h * 0.62f)
                    lineTo(w, h * 0.78f); close()
                }
                drawPath(m2, Color(0xFFA66A34))

                // Grass blocks
                fun drawBlock(bx: Float, by: Float, bw: Float, bh: Float) {
                    // The darker side face sits to the right of bx + bw, so a block is really 1.18
                    // × bw wide. The grass top covers 28% of the face height, and a lighter cap of
                    // 35% of that is drawn above by. For h = 200: bh = 36, rH ≈ 10.1 and cH ≈ 3.5.
                    val side = bw * 0.18f
                    drawRect(Color(0xFF6E4B32), Offset(bx, by), Size(bw, bh))
                    drawRect(Color(0xFF533723), Offset(bx + bw, by), Size(side, bh))
                    val rH = bh * 0.28f
                    drawRect(Color(0xFF63A832), Offset(bx, by), Size(bw, rH))
                    drawRect(Color(0xFF4B8523), Offset(bx + bw, by), Size(side, rH))
                    val cH = rH * 0.35f
                    drawRect(Color(0xFF7BC644), Offset(bx, by - cH), Size(bw, cH))
                }
                // Both blocks end at 0.80h (0.62 + 0.18 and 0.65 + 0.15). The ground is drawn
                // afterwards from 0.78h, so it hides their bottom 0.02h.
                drawBlock(w * 0.08f, h * 0.62f, w * 0.16f, h * 0.18f)
                drawBlock(w * 0.74f, h * 0.65f, w * 0.17f, h * 0.15f)

                // Cactus
                drawRect(Color(0xFF4B8523), Offset(w * 0.81f, h * 0.50f), Size(w * 0.035f, h * 0.15f))
                drawRect(Color(0xFF63A832), Offset(w * 0.79f, h * 0.54f), Size(w * 0.02f, h * 0.04f))
                drawRect(Color(0xFF63A832), Offset(w * 0.845f, h * 0.52f), Size(w * 0.02f, h * 0.04f))

                // Ground
                drawRect(Color(0xFF63A832), Offset(0f, h * 0.78f), Size(w, h * 0.06f))
                drawRect(Color(0xFF5D3F29), Offset(0f, h * 0.84f), Size(w, h * 0.16f))

                // Creeper
                val cx = w * 0.455f; val cw = w * 0.09f; val ch = h * 0.19f; val t = h * 0.37f
                val side = cw * 0.22f
                drawRect(Color(0xFF5FA838), Offset(cx, t), Size(cw, ch))
                drawRect(Color(0xFF457E27), Offset(cx + cw, t), Size(side, ch))
                val eyeW = cw * 0.22f; val eyeH = ch * 0.22f
                // The eyes and mouth are placed as fractions of the head size, so the face keeps
                // its shape at any canvas size.
                drawRect(Color(0xFF1A1A1A), Offset(cx + cw * 0.16f, t + ch * 0.22f), Size(eyeW, eyeH))
                drawRect(Color(0xFF1A1A1A), Offset(cx + cw * 0.62f, t + ch * 0.22f), Size(eyeW, eyeH))
                drawRect(Color(0xFF1A1A1A), Offset(cx + cw * 0.36f, t + ch * 0.44f), Size(cw * 0.28f, ch * 0.26f))
                drawRect(Color(0xFF1A1A1A), Offset(cx + cw * 0.24f, t + ch * 0.56f), Size(cw * 0.14f, ch * 0.26f))
                drawRect(Color(0xFF1A1A1A), Offset(cx + cw * 0.62f, t + ch * 0.56f), Size(cw * 0.14f, ch * 0.26f))
                // The body is 84% of the head width, and innerX insets it by 8% on each side so it
                // stays centred under the head.
                val innerW = cw * 0.84f; val innerX = cx + (cw - innerW) / 2f
                drawRect(Color(0xFF559932), Offset(innerX, t + ch), Size(innerW, h * 0.16f))
                drawRect(Color(0xFF3E7322), Offset(innerX + innerW, t + ch), Size(side * 0.85f, h * 0.16f))
                val legW = innerW * 0.4f; val legH = h * 0.08f
                val legY = t + ch + h * 0.16f; val legSide = side * 0.45f
                // Below the body (0.56h to 0.72h), the legs reach 0.80h and paint over the grass
                // strip. Both legs are nudged right by 0.28 × side to line up with the side
                // shading.
                drawRect(Color(0xFF457E27), Offset(innerX + side * 0.28f, legY), Size(legW, legH))
                drawRect(Color(0xFF325C1B), Offset(innerX + side * 0.28f + legW, legY), Size(legSide, legH))
                drawRect(Color(0xFF457E27), Offset(innerX + innerW - legW + side * 0.28f, legY), Size(legW, legH))
                drawRect(Color(0xFF325C1B), Offset(innerX + innerW + side * 0.28f, legY), Size(legSide, legH))

                // Red particles
                drawRect(Color(0xFFE03C28), Offset(w * 0.59f, h * 0.28f), Size(5f, 5f))
                drawRect(Color(0xFFE03C28), Offset(w * 0.61f, h * 0.32f), Size(5f, 5f))
            }

            Spacer(Modifier.height(16.dp))
            Text(
                text = "Ой, произошла ошибка и Майнкрафт не запустился",
                style = MinecraftTypography.header.copy(
                    color = Color(0xFFFF6666),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(Modifier.height(6.dp))
            // When no message was passed in, the generic game-ended-with-error text is shown
            // instead.
            Text(
                text = lastErrorMessage ?: "Игра завершилась с ошибкой",
                style = TextStyle(
                    fontFamily = minecraftFontFamily,
                    fontSize = 13.sp,
                    color = Color(0xFFD4CEC7)
                )
            )
            Spacer(Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The restore button appears only when an instance is selected. Because
                // selectedInstance is a private val, it is smart-cast to non-null inside this
                // block.
                if (selectedInstance != null) {
                    // The error is cleared before the download starts. The completion callback
                    // bumps checkVersionTrigger on both success and failure, so version checks
                    // re-run either way. A relaunch happens only when the download succeeds, and
                    // it passes selectedAccount on even if it is null.
                    PixelButton(
                        text = "Восстановить файлы",
                        onClick = {
                            GameConsoleService.clearError()
                            MinecraftDownloadService.startInstanceDownload(
                                selectedInstance
                            ) { success ->
                                checkVersionTrigger.value++
                                if (success) {
                                    launchGameAction(
                                        selectedInstance,
                                        selectedAccount, coroutineScope,
                                        launchStatus, isLaunching, config
                                    )
                                }
                            }
                        },
                        style = PixelButtonStyle.GREEN,
                        height = 42.dp,
                        fontSize = 14,
                        horizontalPadding = 18.dp
                    )
                }
                PixelButton(
                    text = "Открыть консоль",
                    onClick = { GameConsoleService.openConsole() },
                    style = PixelButtonStyle.GRAY,
                    height = 42.dp,
                    fontSize = 14,
                    horizontalPadding = 16.dp
                )
                // This button only dismisses the error through the service. It does not touch the
                // instance or the launch state.
                PixelButton(
                    text = "Понятно",
                    onClick = { GameConsoleService.clearError() },
                    style = PixelButtonStyle.AMBER,
                    height = 42.dp,
                    fontSize = 14,
                    horizontalPadding = 20.dp
                )
            }
        }
    }
}

@Composable
internal fun BoxScope.RunningPanelContent(
    isGameRunning: Boolean,
    selectedInstance: Instance?
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // remember loads the icon once while this panel stays in composition. If it comes back
        // null, the image is skipped and only the spacer remains.
        val appIcon = remember { ResourceService.loadBitmap("icons/icon.png") }
        if (appIcon != null) {
            Image(
                bitmap = appIcon,
                contentDescription = "Minecraft",
                modifier = Modifier.size(140.dp),
                filterQuality = FilterQuality.None
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // This is read from the service on each recomposition, and it drives the title, the colour
        // and the stop button together.
        val isStopping = GameConsoleService.isStopping
        Text(
            text = when {
                // The stopping state is checked first, so it wins over running. When neither flag
                // is set, the text says the game is still starting.
                isStopping -> "Остановка игры..."
                isGameRunning -> "Майнкрафт запущен!"
                else -> "Майнкрафт запускается..."
            },
            style = MinecraftTypography.header.copy(
                color = when {
                    // Stopping and starting share the amber colour. Only the running state uses
                    // the themed green.
                    isStopping -> Color(0xFFFFAF4A)
                    isGameRunning -> themed(Color(0xFF88E042))
                    else -> Color(0xFFFFAF4A)
                },
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        // If the instance has no loader, the line shows Vanilla.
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
            // The stop button exists only while the game runs. It is disabled during stopping, so
            // it cannot issue another stopGame call until the state changes.
            if (isGameRunning) {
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
