/*
 * Shows the modpack builder modal for one install session inside an animated slot, with cancel
 * stopping the service's active install.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pririno.service.ModpackInstallSession
import com.pririno.service.ModpackService

internal class ModpackBuilderAnimatedContent(
    private val session: ModpackInstallSession
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Remembered without keys, so the cancel lambda keeps one identity across recompositions.
        val onCancel = remember<() -> Unit> {
            { ModpackService.cancelActiveInstall() }
        }
        ModpackBuilderModal(session = session, onCancel)
    }
}
