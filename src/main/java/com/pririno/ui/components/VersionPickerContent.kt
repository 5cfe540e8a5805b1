/*
 * Renders a version picker panel with four filter tabs, a search field and a fixed-height
 * scrollable list, plus a pure function that narrows a version list by tab label and query. The
 * composable keeps no state of its own: the caller owns every MutableState and passes
 * filteredVersionList already computed, for example with filterVersionList. Tab clicks and typing
 * only write those states, and the caller's recomposition supplies the new list. The tab labels
 * must match the when branches in filterVersionList character for character.
 */
package com.pririno.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pririno.service.MojangVersion
import com.pririno.ui.theme.themed

@Composable
internal fun VersionPickerContent(
    versionFilterTab: MutableState<String>,
    versionSearchQuery: MutableState<String>,
    versionListState: LazyListState,
    filteredVersionList: List<MojangVersion>,
    selectedVersion: MutableState<String>,
    isVersionDropdownOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .background(themed(Color(0xFF1E1C1A))).border(2.dp, themed(Color(0xFF444444))).padding(14.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each label is also the filter key written into versionFilterTab. The tab equal to
            // the current value is drawn AMBER. The equal weights split the row width evenly among
            // the four buttons.
            val tabs = listOf("Релизы","Снапшоты","Бета/Альфа","Все"); for (tab in tabs) { val isTabSel = tab == versionFilterTab.value; val style = if (isTabSel) PixelButtonStyle.AMBER else PixelButtonStyle.DARK_GRAY; PixelButton(tab, { versionFilterTab.value = tab }, Modifier.weight(1f), style, 34.dp, fontSize = 13) } }
        Spacer(Modifier.height(10.dp))
        PixelTextField(versionSearchQuery.value, { versionSearchQuery.value = it }, "Поиск версии...")
        Spacer(Modifier.height(10.dp))
        Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(themed(Color(0xFF141211))).border(1.dp, themed(Color(0xFF333333))))
            {
                // Items are built by index, and each VersionListItem gets the whole list with its
                // index and the selection and dropdown states. The 8dp end padding keeps rows
                // clear of the 6dp scrollbar and its 2dp inset.
                LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 8.dp), state = versionListState) { items(filteredVersionList.size) { index -> VersionListItem(filteredVersionList, selectedVersion, isVersionDropdownOpen, index) } }
                // The adapter reads the same versionListState as the LazyColumn, so the scrollbar
                // follows list scrolling and dragging it scrolls the list.
                val adapter = rememberScrollbarAdapter(versionListState)
                val scrollbarStyle = defaultScrollbarStyle().copy(thickness = 6.dp,
                    unhoverColor = themed(Color(0xFF555555)), hoverColor = Color(0xFFFFAF4A))
                VerticalScrollbar(adapter, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(horizontal = 2.dp, vertical = 2.dp), style = scrollbarStyle) } }
}

// Фильтр по вкладке ("Релизы", "Снапшоты", "Бета/Альфа", "Все"), затем по строке поиска.
internal fun filterVersionList(versions: List<MojangVersion>, tab: String, query: String): List<MojangVersion> {
    // Any tab string without a branch, including "Все", falls to else and keeps the full list.
    val byTab = when (tab) {
        "Релизы" -> versions.filter { it.type == "release" }
        "Снапшоты" -> versions.filter { it.type == "snapshot" }
        "Бета/Альфа" -> versions.filter { it.type == "old_beta" || it.type == "old_alpha" }
        else -> versions
    }
    // Trimming means a query of only spaces leaves the tab result unfiltered. Otherwise the match
    // is a case-insensitive substring of id, so "pre" matches an id like "1.20-Pre1".
    val q = query.trim()
    return if (q.isEmpty()) byTab else byTab.filter { it.id.contains(q, ignoreCase = true) }
}
