/*
 * Tracks the launcher-to-mini-game flow as Compose state: a transition flag is raised first, then
 * the window switches to the mini game, and either exit path stops the music and returns to the
 * launcher.
 */
package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object WinterEasterEggState {
    var windowMode by mutableStateOf(AppWindowMode.LAUNCHER)
        private set
    var isTransitioningToGame by mutableStateOf(false)
        private set
    var showRewardModalOnReturn by mutableStateOf(false)

    val isClaimed: Boolean get() = ConfigService.config.winterEasterEggClaimed

    fun triggerTransitionToGame() {
        // Ignored after claiming, during a pending transition, or inside the mini game.
        if (isClaimed || isTransitioningToGame || windowMode == AppWindowMode.MINI_GAME) return
        isTransitioningToGame = true
    }

    fun switchToMiniGameWindow() {
        isTransitioningToGame = false
        windowMode = AppWindowMode.MINI_GAME
    }

    fun claimVictoryAndReturnToLauncher() {
        WinterEggAudio.stopBgm()
        // Saves the claim only once; later victories still show the reward modal.
        if (!ConfigService.config.winterEasterEggClaimed) {
            ConfigService.save(ConfigService.config.copy(winterEasterEggClaimed = true))
            QuestService.frameUpdateTick += 1
        }
        showRewardModalOnReturn = true
        windowMode = AppWindowMode.LAUNCHER
    }

    fun exitWithoutClaimToLauncher() {
        WinterEggAudio.stopBgm()
        isTransitioningToGame = false
        windowMode = AppWindowMode.LAUNCHER
    }
}
