/*
 * Draws one full-width row of a version dropdown for the item at index. The row is highlighted
 * when its id equals the selected version, and a click hands the version and both states to
 * SelectVersionAction.
 */
package com.pririno.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.MojangVersion
import com.pririno.ui.screens.SelectVersionAction
import com.pririno.ui.theme.themed

/** Строка списка версий: клик выбирает версию и закрывает список. */
@Composable
internal fun VersionListItem(
    list: List<MojangVersion>,
    selectedVersion: MutableState<String>,
    isVersionDropdownOpen: MutableState<Boolean>,
    index: Int,
) {
    // index must lie within list, or this lookup throws.
    val version = list[index]
    // The match is by id string only, and reading selectedVersion.value here re-colours the row
    // whenever the selection changes.
    val isSelected = version.id == selectedVersion.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = SelectVersionAction(version, selectedVersion, isVersionDropdownOpen))
            .background(if (isSelected) themed(Color(0xFF7D96E8)) else themed(Color(0xFF171717)))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            version.id,
            color = themed(Color(0xFFE7E7EB)),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
