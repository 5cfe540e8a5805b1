/*
 * Downloads all listed missing Java major versions in one call, then increments the refresh
 * counter.
 */
package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

import com.pririno.service.JavaService

suspend fun downloadMissingJavaAction(
    missingMojangVersions: List<Int>,
    refreshJavaTrigger: MutableState<Int>
) {
    JavaService.downloadAllMissing(missingMojangVersions)
    // Reached only after downloadAllMissing returns without throwing.
    refreshJavaTrigger.value = refreshJavaTrigger.value + 1
}
