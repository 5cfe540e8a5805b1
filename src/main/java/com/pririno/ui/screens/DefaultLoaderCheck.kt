package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.ModLoader

// Falls back to vanilla when the selected loader is not offered for the chosen version.
internal suspend fun ensureDefaultLoader(
    availableLoaders: List<ModLoader>,
    selectedLoader: MutableState<ModLoader>,
) {
    // An empty list always resets the selection to VANILLA.
    if (!availableLoaders.contains(
            selectedLoader.value,
        )
    ) {
        selectedLoader.value = ModLoader.VANILLA
    }
}
