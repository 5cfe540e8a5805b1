/*
 * Draws the launcher's main window: a black backdrop, then a content box that switches between
 * three screens by the string in currentScreen, using slide transitions whose direction depends on
 * the screen names. Above the content sits a stack of overlays for settings, the game console, a
 * self-update prompt, a winter snow effect and a reward modal. Overlay visibility is read from
 * service singletons, and child screens navigate by writing a new name into currentScreen. Two
 * caller-owned animations are only read here: exitAnim drives exitZoom and the clipping, and
 * together with returnFadeAnim it sets the opacity of a black veil drawn over everything.
 */
package com.pririno

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.pririno.service.ConfigService
import com.pririno.service.GameConsoleService
import com.pririno.service.SelfUpdateService
import com.pririno.service.WinterEasterEggState
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.screens.CatalogScreen
import com.pririno.ui.screens.HomeScreen
import com.pririno.ui.screens.InstancesScreen
import com.pririno.ui.theme.themed
import com.pririno.ui.theme.WinterSnowOverlay
import kotlin.math.max

/**
 * currentScreen is shared state that children write: HomeScreen and CatalogScreen store whatever
 * name they pass to onNavigate, and back callbacks store "Главная". Both Animatable values are
 * read on each recomposition but never started here, so the caller controls their timing.
 */
@Composable
internal fun MainScreenContent(
    exitAnim: Animatable<Float, AnimationVector1D>,
    returnFadeAnim: Animatable<Float, AnimationVector1D>,
    currentScreen: MutableState<String>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Both the clip and exitZoom read exitAnim.value on every frame; at 0f no clip is added
        // and exitZoom receives 0f.
        Box(
            modifier = Modifier
                .fillMaxSize()
                // Clip only while the exit animation is running
                .let { if (exitAnim.value > 0f) it.then(Modifier.clipToBounds()) else it }
                .background(Color(0xFF1B1714).themed())
                .then(Modifier.exitZoom(exitAnim.value))
        ) {
            // The content is keyed by the screen string, and a name other than the three handled
            // below shows an empty area.
            AnimatedContent(
                targetState = currentScreen.value,
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .graphicsLayer(),
                transitionSpec = {
                    when {
                        // The branches are tested in order, so "Каталог" takes priority over
                        // "Сборки". Going from Каталог to Сборки matches the second branch and
                        // slides horizontally, not vertically. When entering Каталог, the new
                        // screen starts one full width to the right while the old one leaves to
                        // the left. The 220 ms fades finish before the 280 ms slides.
                        targetState == "Каталог" -> {
                            slideInHorizontally(
                                initialOffsetX = { it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeIn(tween(220)) togetherWith slideOutHorizontally(
                                targetOffsetX = { -it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeOut(tween(220))
                        }
                        // Leaving Каталог mirrors the branch above: the new screen comes in from
                        // the left and the old one exits to the right, so going back plays as the
                        // reverse motion.
                        initialState == "Каталог" -> {
                            slideInHorizontally(
                                initialOffsetX = { -it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeIn(tween(220)) togetherWith slideOutHorizontally(
                                targetOffsetX = { it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeOut(tween(220))
                        }
                        // Going from Главная to Сборки drops the new screen in from the top while
                        // the old one slides down.
                        targetState == "Сборки" -> {
                            slideInVertically(
                                initialOffsetY = { -it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeIn(tween(220)) togetherWith slideOutVertically(
                                targetOffsetY = { it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeOut(tween(220))
                        }
                        else -> {
                            // Every other change, for example Сборки to Главная, brings the new
                            // screen up from below and pushes the old one upward, mirroring the
                            // entry into Сборки.
                            slideInVertically(
                                initialOffsetY = { it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeIn(tween(220)) togetherWith slideOutVertically(
                                targetOffsetY = { -it },
                                animationSpec = tween(280, easing = FastOutSlowInEasing)
                            ) + fadeOut(tween(220))
                        }
                    }
                }
            ) { screen ->
                when (screen) {
                    "Главная" -> HomeScreen(onNavigate = { currentScreen.value = it })
                    "Каталог" -> CatalogScreen(
                        onBackClick = { currentScreen.value = "Главная" },
                        onNavigate = { currentScreen.value = it }
                    )
                    "Сборки" -> InstancesScreen(onBack = { currentScreen.value = "Главная" })
                }
            }
            // Overlays are later children of this Box, so each draws above the content and above
            // every overlay before it, in this order: settings, console, update prompt, snow,
            // reward modal.
            AnimatedVisibility(
                visible = ConfigService.isSettingsOpen,
                enter = fadeIn(tween(160, easing = FastOutSlowInEasing)),
                exit = fadeOut(tween(140, easing = FastOutSlowInEasing))
            ) {
                // onBackToDashboard does nothing here, so the settings overlay is closed only
                // through ConfigService.closeSettings.
                SettingsScreen(
                    onBackToDashboard = {},
                    onClose = { ConfigService.closeSettings() }
                )
            }
            AnimatedVisibility(
                visible = GameConsoleService.isConsoleOpen,
                enter = fadeIn(tween(220, easing = FastOutSlowInEasing)) + scaleIn(
                    initialScale = 0.96f,
                    animationSpec = tween(220, easing = FastOutSlowInEasing)
                ),
                exit = fadeOut(tween(180, easing = FastOutSlowInEasing)) + scaleOut(
                    targetScale = 0.96f,
                    animationSpec = tween(180, easing = FastOutSlowInEasing)
                )
            ) {
                // closeConsole runs first in every case. After that, a running game with an active
                // instance is minimized, and any other state is reset.
                GameConsoleScreen(
                    onClose = {
                        GameConsoleService.closeConsole()
                        if (GameConsoleService.activeInstance != null && GameConsoleService.isGameRunning) {
                            GameConsoleService.minimize()
                        } else {
                            GameConsoleService.reset()
                        }
                    }
                )
            }
            // ─── Диалог обновления поверх всего ─────────────────────────────
            val pendingUpdate = SelfUpdateService.availableUpdate
            // The prompt appears only when an update exists, reports hasUpdate, and its
            // latestVersion differs from the dismissed one. Dismissing one version therefore still
            // lets a later version prompt again.
            val dismissedVer   = SelfUpdateService.dismissedVersion
            if (pendingUpdate != null && pendingUpdate.hasUpdate && dismissedVer != pendingUpdate.latestVersion) {
                // This full-screen scrim has a click handler with no indication that consumes
                // taps, so controls beneath it cannot be hit. remember keeps one interaction
                // source across recompositions.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x99000000).themed())
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { /* блокируем тапы под диалогом */ },
                    contentAlignment = Alignment.Center
                ) {
                    PixelPanel(modifier = Modifier.width(420.dp)) {
                        // Install and dismiss call SelfUpdateService directly, and isInstalling is
                        // read fresh on every recomposition and passed to the dialog.
                        UpdateDialog(
                            result    = pendingUpdate,
                            isInstalling = SelfUpdateService.isInstalling,
                            onInstall = { SelfUpdateService.installUpdate() },
                            onDismiss = { SelfUpdateService.dismissUpdate() }
                        )
                    }
                }
            }

            // ─── Зимний оверлей и окно подарка ───────────────────────────
            WinterSnowOverlay()
            // The reward modal fades in and grows from 92% over 380 ms, but it leaves with only a
            // shorter 220 ms fade.
            AnimatedVisibility(
                visible = WinterEasterEggState.showRewardModalOnReturn,
                enter = fadeIn(tween(380, easing = FastOutSlowInEasing)) + scaleIn(
                    initialScale = 0.92f,
                    animationSpec = tween(380, easing = FastOutSlowInEasing)
                ),
                exit = fadeOut(tween(220, easing = FastOutSlowInEasing))
            ) {
                WinterRewardModal()
            }
        }
        // The veil is drawn outside the zoomed and clipped box, so it covers the whole window. It
        // uses the stronger of the two animations, clamped to 0..1. For example, an exit value of
        // 0.3 and a return value of 0.7 give an alpha of 0.7.
        val veilAlpha = max(exitAnim.value, returnFadeAnim.value).coerceIn(0f, 1f)
        // Below 0.001 the box is skipped entirely, so no extra layer is composed while both
        // animations are at rest.
        if (veilAlpha > 0.001f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = veilAlpha))
            )
        }
    }
}
