/*
 * Draws one cell of a lazy grid of cover frames. QuestFrameItem holds the frame list, config,
 * selection and shared lock-notice state. When it is invoked with a grid index, it works out
 * whether that frame is unlocked, whether it is selected and whether an instance exists, then
 * passes these to FrameCard. FrameCard builds one tap handler and attaches it to both the whole
 * cell and its button. A locked tap stores the frame in lockedNotice, and an unlocked tap with an
 * instance calls QuestService.selectFrame.
 */
package com.pririno.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Instance
import com.pririno.service.CoverFrameInfo
import com.pririno.service.LauncherConfig
import com.pririno.service.QuestService
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Carries the state shared by every cell, so the grid only needs to supply an index per item.
 */
internal class QuestFrameItem(
    private val items: List<CoverFrameInfo>,
    private val cfg: LauncherConfig,
    private val selectedFrame: String?,
    private val selectedInstance: Instance?,
    private val lockedNotice: MutableState<CoverFrameInfo?>,
    private val accentColor: Color,
    private val previewCoverPath: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // idx must be a valid index into items, or the lookup throws.
        val frame = items[idx]
        // The equip lambda checks this local again for null before it calls selectFrame.
        val instance = selectedInstance
        // Unlock status is queried from QuestService on each composition. Selection compares ids,
        // so a null selectedFrame marks no cell as selected. onNeedInstance is empty here, so
        // tapping an unlocked frame with no instance selected does nothing.
        FrameCard(
            frame,
            QuestService.isFrameUnlocked(frame.id, cfg),
            selectedFrame == frame.id,
            instance != null,
            {},
            { if (instance != null) QuestService.selectFrame(frame.id, instance) },
            accentColor,
            previewCoverPath,
            onLocked = { lockedNotice.value = frame },
        )
    }
}

/**
 * One frame of the quests dialog: framed preview of the instance cover, lock overlay, title and
 * button.
 */
@Composable
internal fun FrameCard(
    frame: CoverFrameInfo,
    unlocked: Boolean,
    selected: Boolean,
    hasInstance: Boolean,
    onNeedInstance: () -> Unit,
    onEquip: () -> Unit,
    accentColor: Color,
    previewCoverPath: String?,
    onLocked: () -> Unit = {},
) {
        // Unlocked frames are applied only when an instance is selected; with none, the caller is
        // told instead. Locked frames report themselves through onLocked.
        val onTap = {
            if (unlocked) {
                if (hasInstance) onEquip() else onNeedInstance()
            } else {
                onLocked()
            }
        }
        // With indication set to null, taps show no ripple. The remembered interaction source
        // survives recomposition.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onTap
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (selected) Modifier.border(2.dp, accentColor).padding(3.dp)
                        else Modifier.padding(5.dp)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                FramedCoverImage(
                    coverPath = previewCoverPath,
                    contentDescription = frame.title,
                    modifier = Modifier.fillMaxWidth(),
                    frameId = frame.id,
                )
                // Dimmed overlay with a lock for frames that are not unlocked yet
                if (!unlocked) {
                    // matchParentSize makes the overlay cover the box that the image has already
                    // sized, without changing that size.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(Color(0xAD0D0C0B)),
                        contentAlignment = Alignment.Center,
                    ) {
                        PixelLockIcon(30.dp, Color(0xFFE0E0E0))
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = frame.title,
                color = when {
                    selected -> accentColor
                    unlocked -> Color.White
                    else -> themed(Color(0xFF7D7873))
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = minecraftFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            // The three label strings map to selected, unlocked and locked, in that order.
            val text = when {
                selected -> "Выбрано"
                unlocked -> "Выбрать"
                else -> "Закрыто"
            }
            // The button shares the cell's own handler.
            PixelButton(
                text = text,
                onClick = onTap,
                modifier = Modifier.fillMaxWidth(),
                style = when {
                    // The style tracks the label: green when selected, gray when unlocked, dark
                    // gray when locked.
                    selected -> PixelButtonStyle.GREEN
                    unlocked -> PixelButtonStyle.GRAY
                    else -> PixelButtonStyle.DARK_GRAY
                },
                height = 40.dp,
                fontSize = 14,
                icon = when {
                    // The outer braces form the when branch and the inner braces form the
                    // composable icon lambda. Only locked frames get a lock icon.
                    !unlocked -> { { PixelLockIcon(18.dp, Color(0xFFE0E0E0)) } }
                    else -> null
                },
            )
        }
}
