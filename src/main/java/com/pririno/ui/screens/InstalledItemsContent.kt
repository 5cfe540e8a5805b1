/*
 * Renders one cell of the installed-files grid by index. It finds the item's install record by
 * file name, builds the click, toggle and delete actions, and passes them to InstalledItemCard.
 * Each action is remembered, so recomposition reuses it until its keys change. The delete action
 * gets the shared delete-target and confirm-step states, and the toggle gets the shared file-list
 * state.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pririno.model.Instance
import com.pririno.service.InstalledEntry

internal class InstalledItemsContent(
    private val items: List<InstalledFileItem>,
    private val installedRecord: Map<String, InstalledEntry>,
    private val onOpenProject: (String, String, String) -> Unit,
    private val instance: Instance,
    private val installedTypeState: MutableState<String>,
    private val onRefreshRecord: () -> Unit,
    private val fileListState: MutableState<List<InstalledFileItem>>,
    private val deleteTargetState: MutableState<Pair<InstalledFileItem, InstalledEntry?>?>,
    private val deleteConfirmStepState: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // For example, "x.jar.disabled" gives "x.jar", while "x.jar" stays as it is.
        val filenameBase = item.file.name.removeSuffix(".disabled")
        // A recorded entry matches either the current file name or the name without the ".disabled" suffix
        val matchedEntry = installedRecord.values.find { it.filename == item.file.name || it.filename == filenameBase }
        val onClick = remember(matchedEntry, onOpenProject, item) {
            OpenInstalledProjectAction(matchedEntry, onOpenProject, item)
        }
        // Only "mods" items get a toggle action, and every other project type passes null.
        val onToggle = if (item.projectType == "mods") {
            remember(item, instance, installedTypeState, onRefreshRecord) {
                ToggleInstalledFileAction(item, instance, onRefreshRecord, installedTypeState, fileListState)
            }
        } else null
        // Built for every project type, unlike the toggle, and matchedEntry is null when no record
        // matches.
        val onDelete = remember(item, matchedEntry) {
            DeleteRequestAction(item, matchedEntry, deleteTargetState, deleteConfirmStepState)
        }
        InstalledItemCard(
            item.file,
            matchedEntry,
            item.isEnabled,
            item.projectType,
            onClick,
            onToggle,
            onDelete
        )
    }
}
