/*
 * Stops background music once the DisposableEffect returning this result is disposed.
 */
package com.pririno.ui.easteregg

import androidx.compose.runtime.DisposableEffectResult

import com.pririno.service.WinterEggAudio

class WinterCatchGameScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        WinterEggAudio.stopBgm()
    }
}
