/*
 * Builds a click handler that starts installing a catalog hit unless it is already installed or
 * installing. Modpack hits go to ModpackService.startModpackInstall with navigation callbacks, and
 * other hits run installCatalogProject in the given scope. The flags are fixed when the handler is
 * built.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModpackService
import com.pririno.service.ModrinthHit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun InstallCatalogAction(
    isInstalled: Boolean,
    isInstalling: Boolean,
    isModpackHit: Boolean,
    hit: ModrinthHit,
    inst: Instance?,
    coroutineScope: CoroutineScope,
    onNavigate: (String) -> Unit,
    installedRecord: MutableState<Map<String, InstalledEntry>>
): () -> Unit = {
    if (!isInstalled && !isInstalling) {
        if (isModpackHit) {
            ModpackService.startModpackInstall(
                hit,
                null,
                NavigateToBuilds(onNavigate),
                NavigateToHome(onNavigate)
            )
        } else {
            // For a non-modpack hit with no instance, the click does nothing.
            inst?.let {
                coroutineScope.launch {
                    installCatalogProject(hit, it, installedRecord)
                }
            }
        }
    }
}
