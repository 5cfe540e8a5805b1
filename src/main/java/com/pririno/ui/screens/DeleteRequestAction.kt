/*
 * Acts as a delete-click callback: it stores the chosen file and its optional entry as the delete
 * target, then opens confirmation step one.
 */
package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.service.InstalledEntry

internal class DeleteRequestAction(
    private val item: InstalledFileItem,
    private val entry: InstalledEntry?,
    private val deleteTargetState: MutableState<Pair<InstalledFileItem, InstalledEntry?>?>,
    private val deleteConfirmStepState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = item to entry
        // Step 1 begins the confirmation flow; the target is written first.
        deleteConfirmStepState.value = 1
    }
}
