/*
 * Builds a handler that records the hit and sets the delete step to 1. It does this only for a
 * non-modpack hit with an instance, and otherwise the click does nothing.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.ModrinthHit

fun RequestCatalogDelete(
    isModpackHit: Boolean,
    inst: Instance?,
    hit: ModrinthHit,
    catalogDeleteHit: MutableState<ModrinthHit?>,
    catalogDeleteStep: MutableState<Int>
): () -> Unit = {
    if (!isModpackHit && inst != null) {
        catalogDeleteHit.value = hit
        catalogDeleteStep.value = 1
    }
}
