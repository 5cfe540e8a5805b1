/*
 * Renders the grid cell at an index as an InstanceGridCard, selected when its id matches the
 * config's selectedInstanceId. Select, configure and delete are action objects that write into the
 * shared config and pending-instance state holders.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pririno.model.Instance
import com.pririno.service.LauncherConfig

internal class InstanceGridItemContent(
    private val items: List<Instance>,
    private val config: MutableState<LauncherConfig>,
    private val instanceToConfigure: MutableState<Instance?>,
    private val instanceToDelete: MutableState<Instance?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val instance = items[index]
        InstanceGridCard(
            instance = instance,
            isSelected = instance.id == config.value.selectedInstanceId,
            onSelect = remember(instance) { SelectInstanceAction(instance, config) },
            onConfigure = remember(instance) { ConfigureInstanceAction(instance, instanceToConfigure) },
            onDelete = remember(instance) { DeleteInstanceAction(instance, instanceToDelete) }
        )
    }
}
