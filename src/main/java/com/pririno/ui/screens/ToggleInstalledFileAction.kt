/*
 * Enables or disables an installed file by renaming it with or without a ".disabled" suffix, then
 * calls refreshFiles with the instance, record callback and both UI states.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import java.io.File

internal class ToggleInstalledFileAction(
    private val item: InstalledFileItem,
    private val instance: Instance,
    private val onRefreshRecord: () -> Unit,
    private val installedTypeState: MutableState<String>,
    private val fileListState: MutableState<List<InstalledFileItem>>
) : () -> Unit {
    override fun invoke() {
        // Disabling appends a ".disabled" suffix; enabling strips it again.
        val newFile = if (item.isEnabled) {
            File(item.file.parentFile, item.file.name + ".disabled")
        } else {
            // Example: "a.jar.disabled" becomes "a.jar"; removeSuffix leaves a name without the
            // suffix unchanged.
            File(item.file.parentFile, item.file.name.removeSuffix(".disabled"))
        }
        item.file.renameTo(newFile)
        refreshFiles(instance, onRefreshRecord, installedTypeState, fileListState)
    }
}
