/*
 * Click handler for an installed file: when it has an InstalledEntry, it forwards the project id,
 * slug and type to onOpenProject; otherwise it does nothing.
 */
package com.pririno.ui.screens

import com.pririno.service.InstalledEntry

internal class OpenInstalledProjectAction(
    private val entry: InstalledEntry?,
    private val onOpenProject: (String, String, String) -> Unit,
    private val item: InstalledFileItem,
) : Function0<Unit> {

    override operator fun invoke() {
            if (entry != null) {
                onOpenProject(entry.projectId, entry.slug, entry.projectType)
            }
        }
}
