/*
 * Picks the small white icon for a project action button: a trash icon when the project is
 * installed, and a download icon when it is neither installed nor installing.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pririno.ui.components.PixelDownloadIcon
import com.pririno.ui.components.PixelTrashIcon

internal class ProjectActionIcon(
    private val isInstalled: Boolean,
    private val isInstalling: Boolean
) {
    @Composable
    operator fun invoke() {
        if (isInstalled) {
            PixelTrashIcon(size = 14.dp, color = Color.White)
        } else if (!isInstalling) {
            PixelDownloadIcon(size = 14.dp, color = Color.White)
        }
    }
}
