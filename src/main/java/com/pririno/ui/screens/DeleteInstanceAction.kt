package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance

internal class DeleteInstanceAction(
    private val instance: Instance,
    private val instanceToDelete: MutableState<Instance?>,
) : () -> Unit {
    // Only asks for confirmation; DeleteConfirmContent does the delete.
    override fun invoke() {
        instanceToDelete.value = instance
    }
}
