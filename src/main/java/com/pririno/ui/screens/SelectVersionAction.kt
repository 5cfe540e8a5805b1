/*
 * Action bound to one version: invoking it stores that version's id as the selection and closes
 * the version dropdown.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.service.MojangVersion

internal class SelectVersionAction(
    private val ver: MojangVersion,
    private val selectedVersion: MutableState<String>,
    private val isVersionDropdownOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedVersion.value = ver.id
        isVersionDropdownOpen.value = false
    }
}
