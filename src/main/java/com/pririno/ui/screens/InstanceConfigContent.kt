/*
 * Wraps InstanceSettingsDialog for one instance and connects its callbacks to shared state.
 * Dismiss only clears instanceToConfigure.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pririno.model.Instance
import com.pririno.service.ConfigService
import com.pririno.service.LauncherConfig
import com.pririno.ui.components.InstanceSettingsDialog

internal class InstanceConfigContent(
    private val instance: Instance,
    private val instanceToConfigure: MutableState<Instance?>,
    private val config: MutableState<LauncherConfig>,
) {
    @Composable
    operator fun invoke(
        visibilityScope: AnimatedVisibilityScope,
    ) {
        // Save stores the dialog's updated instance through ConfigService, refreshes the shared
        // config from ConfigService.config after that write, and then clears instanceToConfigure.
        InstanceSettingsDialog(
            instance = instance,
            onDismiss = {
                instanceToConfigure.value = null
            },
            onSave = { updated ->
                ConfigService.updateInstance(updated)
                config.value = ConfigService.config
                instanceToConfigure.value = null
            }
        )
    }
}
