/*
 * Renders the version picker of the instance-creation dialog from state that the caller owns and
 * passes in. Tab buttons and the search field only write versionFilterTab and versionSearchQuery.
 * The caller must derive filteredVersionList from them, because nothing here filters. Clicking a
 * row writes selectedVersion and clears isVersionDropdownOpen. The same versionListState drives
 * both the LazyColumn and its scrollbar, so the thumb follows the list.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.defaultScrollbarStyle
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.service.MojangVersion
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.theme.themed

/** Панель выбора версии: вкладки фильтра, поиск и список версий. */
@Composable
internal fun AnimatedVisibilityScope.CreateInstanceDialogVersionContent(
    versionFilterTab: MutableState<String>,
    versionSearchQuery: MutableState<String>,
    versionListState: LazyListState,
    filteredVersionList: List<MojangVersion>,
    selectedVersion: MutableState<String>,
    isVersionDropdownOpen: MutableState<Boolean>
) {
    // The padding before background leaves an 8dp gap above the panel, and the padding after the
    // border insets all content 14dp inside the frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(themed(Color(0xFF1E1C1A)))
            .border(2.dp, themed(Color(0xFF444444)))
            .padding(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tab shows as selected only when its label equals versionFilterTab.value, so the
            // caller's filter logic must compare against these exact strings. A value matching
            // none of them leaves every tab unhighlighted.
            listOf("Релизы", "Снапшоты", "Бета/Альфа", "Все").forEach { tab ->
                val isSelected = tab == versionFilterTab.value
                // Modifier.weight(1f) on each of the four buttons splits the row width equally
                // among them.
                PixelButton(
                    text = tab,
                    onClick = { versionFilterTab.value = tab },
                    modifier = Modifier.weight(1f),
                    style = if (isSelected) PixelButtonStyle.AMBER else PixelButtonStyle.DARK_GRAY,
                    height = 34.dp,
                    fontSize = 13
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Each keystroke stores the raw text unchanged, with no trimming or parsing, so any
        // matching against version ids happens wherever filteredVersionList is built.
        PixelTextField(
            value = versionSearchQuery.value,
            onValueChange = { versionSearchQuery.value = it },
            placeholder = "Поиск версии (например: 1.21.1)..."
        )
        Spacer(Modifier.height(10.dp))
        // The fixed 220dp height makes a long list scroll inside the box rather than stretching
        // the dialog. The Box lets the scrollbar be drawn over the list's right edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(themed(Color(0xFF141211)))
                .border(1.dp, themed(Color(0xFF333333)))
        ) {
            // The 8dp end padding reserves a strip on the right for the overlaid scrollbar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 8.dp),
                state = versionListState
            ) {
                // Rows are keyed by position, and highlighting compares by id, so two entries with
                // the same id would both appear selected. An empty list leaves the box blank.
                items(filteredVersionList) { version ->
                    val isSelected = version.id == selectedVersion.value
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The selection is written before the dropdown flag is cleared, so
                                // one click both picks the version and signals the caller to
                                // collapse the picker.
                                selectedVersion.value = version.id
                                isVersionDropdownOpen.value = false
                            }
                            .background(
                                if (isSelected) {
                                    themed(Color(0xFF7D96E8))
                                } else {
                                    themed(Color(0xFF171717))
                                }
                            )
                            .padding(
                                horizontal = 12.dp,
                                vertical = 8.dp
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The start padding adds to the row's 12dp horizontal padding, so the id
                        // text sits 20dp from the row's left edge.
                        Text(
                            version.id,
                            color = themed(Color(0xFFE7E7EB)),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }
            // rememberScrollbarAdapter wraps the shared versionListState, so dragging the thumb
            // scrolls the LazyColumn and scrolling the list moves the thumb.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(versionListState),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(
                        horizontal = 2.dp,
                        vertical = 2.dp
                    ),
                style = defaultScrollbarStyle().copy(
                    thickness = 6.dp,
                    unhoverColor = themed(Color(0xFF555555)),
                    hoverColor = Color(0xFFFFAF4A)
                )
            )
        }
    }
}
