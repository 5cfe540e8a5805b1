package com.pririno

import androidx.compose.runtime.Composable
import com.pririno.service.WinterEasterEggState
import com.pririno.ui.easteregg.WinterEasterEggRewardModal

// The reward modal shown on return from a won mini-game; claiming closes it for good.
@Composable
fun WinterRewardModal() {
    WinterEasterEggRewardModal(onDismiss = { WinterEasterEggState.showRewardModalOnReturn = false })
}
