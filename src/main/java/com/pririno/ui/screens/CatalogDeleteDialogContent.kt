/*
 * Draws a two-step confirmation for removing one installed project, and it is driven entirely by
 * state holders the caller owns. The step value picks the texts and the right-hand button. At 1,
 * the red button only moves the step to 2. At any other value, it removes the project through
 * ModrinthService, reloads the installed map and clears the selection. Cancel clears the selection
 * and sets the step to 0 at either stage, so a full delete goes 1 → 2 → 0.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.model.Instance
import com.pririno.service.InstalledEntry
import com.pririno.service.ModrinthHit
import com.pririno.service.ModrinthService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography

/**
 * Owns no state itself; every change is written into the MutableState holders it receives, so the
 * caller sees the new step, selection or installed map on its next recomposition.
 */
class CatalogDeleteDialogContent(
    private val hit: ModrinthHit,
    private val catalogDeleteStep: MutableState<Int>,
    private val instance: Instance,
    private val installedRecord: MutableState<Map<String, InstalledEntry>>,
    private val catalogDeleteHit: MutableState<ModrinthHit?>,
) {

    @Composable
    operator fun invoke(
        panelScope: BoxScope,
    ) {
        Column {
                        // Only step 1 gets the first wording; 2, and any other value such as 0,
                        // show the second, firmer question.
                        Text(
                            if (catalogDeleteStep.value == 1) "Удалить файл?" else "Точно удалить?",
                            style = MinecraftTypography.header.copy(fontSize = 20.sp),
                        )
                        Spacer(Modifier.height(12.dp))
                        // Uses the same step test as the header, so the title and body always
                        // change together.
                        Text(
                            if (catalogDeleteStep.value == 1) {
                                "«${hit.title}» будет удалён из сборки."
                            } else {
                                "Подтвердите удаление «${hit.title}»."
                            },
                            style = MinecraftTypography.caption.copy(color = Color(0xFFDDDDDD), fontSize = 14.sp),
                        )
                        Spacer(Modifier.height(22.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The lambda is remembered without keys; this works because it
                            // captures the state holders and only reads and writes their value
                            // when clicked.
                            PixelButton(
                                text = "Отмена",
                                onClick = remember {
                                    {
                                                // Resetting both values ends the dialog at either
                                                // step and leaves the step at 0 for the next time it
                                                // opens.
                                                catalogDeleteHit.value = null
                                                catalogDeleteStep.value = 0
                                            }
                                        },
                                style = PixelButtonStyle.GRAY,
                                height = 40.dp,
                                fontSize = 14,
                                )
                            Spacer(Modifier.width(12.dp))
                            // First step asks again; second step actually removes the project
                            if (catalogDeleteStep.value == 1) {
                                PixelButton(
                                    text = "Удалить",
                                    onClick = remember {
                                        {
                                                    // The first confirmation only advances the step;
                                                    // nothing is removed until the second click.
                                                    catalogDeleteStep.value = 2
                                                }
                                            },
                                    style = PixelButtonStyle.RED,
                                    height = 40.dp,
                                    fontSize = 14,
                                    )
                            } else {
                                // Keyed on instance, hit and installedRecord so that a new target
                                // rebuilds the lambda; a key-less remember would keep removing the
                                // first project it captured.
                                PixelButton(
                                    text = "Удалить",
                                    onClick =
                                        remember(
                                            instance,
                                            hit,
                                            installedRecord,
                                        ) {
                                            {
                                                        ModrinthService.removeInstalledProject(instance, hit.project_id)
                                                        // The map is reloaded from the service after removal
                                                        // rather than edited locally, so it reflects what
                                                        // the service now reports as installed.
                                                        installedRecord.value = ModrinthService.getInstalledProjects(instance)
                                                        catalogDeleteHit.value = null
                                                        catalogDeleteStep.value = 0
                                                    }
                                                },
                                    style = PixelButtonStyle.RED,
                                    height = 40.dp,
                                    fontSize = 14,
                                    )
                            }
                        }
                    }
    }
}
