package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.ConfigService
import com.pririno.service.LauncherConfig

internal class SelectInstanceAction(
    private val instance: Instance,
    private val config: MutableState<LauncherConfig>,
) : () -> Unit {
    /**
     * Saves the selection, then copies the updated config into the state so the cards follow.
     */
    override fun invoke() {
        ConfigService.selectInstance(instance.id)
        config.value = ConfigService.config
    }
}
