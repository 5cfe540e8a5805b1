package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Instance
import com.pririno.service.ConfigService
import java.io.File

/**
 * Re-reads instances/<id>/<installedType> (mods, resourcepacks or shaderpacks) into the file list,
 * then refreshes the installed record. A file ending in ".disabled" is listed as switched off.
 */
internal fun refreshFiles(
    instance: Instance,
    onRefreshRecord: () -> Unit,
    installedType: MutableState<String>,
    fileList: MutableState<List<InstalledFileItem>>
) {
    val type = installedType.value
    val dir = File(ConfigService.instancesDir, "${instance.id}/$type")
    fileList.value = (dir.listFiles()?.filter { it.isFile } ?: emptyList())
        .sortedBy { it.name.lowercase() }
        .map { InstalledFileItem(it, it.name, !it.name.endsWith(".disabled"), type) }
    onRefreshRecord()
}
