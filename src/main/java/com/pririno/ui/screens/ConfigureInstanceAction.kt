/*
 * A no-argument function object that, when invoked, writes its instance into the shared nullable
 * state and replaces whatever value that state held.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance

internal class ConfigureInstanceAction(
    private val instance: Instance,
    private val instanceToConfigure: MutableState<Instance?>,
) : () -> Unit {
    // Opens the settings dialog for this instance.
    override fun invoke() {
        instanceToConfigure.value = instance
    }
}
