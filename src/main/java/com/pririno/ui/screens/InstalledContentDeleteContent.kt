/*
 * Shows the body of a two-step confirmation for deleting one installed item from an instance. The
 * shared deleteConfirmStep state drives both messages and the right-hand button. Step 1 only
 * advances to step 2, and any other value shows the final button that performs the deletion. Both
 * Cancel and the final delete clear deleteTarget and reset the step to 0. The final delete then
 * calls refreshFiles to reload fileList.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModrinthService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography

/**
 * Двухшаговое подтверждение удаления установленного контента из сборки.
 */
@Composable
internal fun BoxScope.InstalledContentDeleteContent(
    displayName: String,
    deleteConfirmStep: MutableState<Int>,
    entry: InstalledEntry?,
    instance: Instance,
    item: InstalledFileItem,
    installedType: MutableState<String>,
    onRefreshRecord: () -> Unit,
    deleteTarget: MutableState<Pair<InstalledFileItem, InstalledEntry?>?>,
    fileList: MutableState<List<InstalledFileItem>>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the value 1 gets the first-stage wording; 2, or any other value, gets the
        // second-stage wording.
        Text(
            text = if (deleteConfirmStep.value == 1) "Удалить файл?" else "Точно удалить?",
            style = MinecraftTypography.header.copy(fontSize = 20.sp)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = if (deleteConfirmStep.value == 1) "«$displayName» будет удалён из сборки." else "Подтвердите удаление «$displayName».",
            style = MinecraftTypography.caption.copy(color = Color(0xFFDDDDDD), fontSize = 14.sp)
        )
        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel works the same at either stage: it clears the target and sets the step back
            // to 0 without touching any files.
            PixelButton(
                text = "Отмена",
                onClick = {
                    deleteTarget.value = null
                    deleteConfirmStep.value = 0
                },
                style = PixelButtonStyle.GRAY,
                height = 40.dp,
                fontSize = 14
            )
            Spacer(Modifier.width(12.dp))
            // The first red button only moves the step from 1 to 2 and deletes nothing, so one
            // click can never remove a file.
            if (deleteConfirmStep.value == 1) {
                PixelButton(
                    text = "Удалить",
                    onClick = { deleteConfirmStep.value = 2 },
                    style = PixelButtonStyle.RED,
                    height = 40.dp,
                    fontSize = 14
                )
            } else {
                // With a non-null entry, the project is removed by its projectId; otherwise the
                // file is deleted by the item's projectType and file name. The state is reset
                // before refreshFiles runs.
                PixelButton(
                    text = "Удалить",
                    onClick = {
                        if (entry != null) ModrinthService.removeInstalledProject(instance, entry.projectId)
                        else ModrinthService.deleteInstalledFile(instance, item.projectType, item.file.name)
                        deleteTarget.value = null
                        deleteConfirmStep.value = 0
                        refreshFiles(instance, onRefreshRecord, installedType, fileList)
                    },
                    style = PixelButtonStyle.RED,
                    height = 40.dp,
                    fontSize = 14
                )
            }
        }
    }
}
