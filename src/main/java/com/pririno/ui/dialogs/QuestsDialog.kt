/*
 * Shows a modal overlay with two tabs: a three-column grid of frames and a list of quests, both
 * read from QuestService and ConfigService.config on each composition. Tab choice and a one-line
 * banner message live in local remembered state. Frame cards can equip a frame or show why it is
 * locked, and quest rows offer a claim button once a quest is completed but not yet claimed.
 * QuestService.frameUpdateTick and config.winterEasterEggClaimed serve as remember keys, so the
 * frame list and the completion counters are rebuilt when either changes. PixelLockIcon draws a
 * small padlock from rectangles on an eight-cell grid.
 */
package com.pririno.ui.dialogs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.theme.ThemeManager
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

@Composable
fun QuestsDialog(
    instanceId: String? = null,
    onDismiss: () -> Unit,
) {
    // Used as a remember key below, so the cached frame list and both counters are recomputed
    // whenever this tick value changes.
    val progressTick = QuestService.frameUpdateTick
    val config = ConfigService.config
    // Resolution order is the explicit instanceId, then config.selectedInstanceId, then the first
    // instance. For example, with instanceId null and a selectedInstanceId that matches no
    // instance, the first instance is used. The result is null only when the instance list is
    // empty.
    val instance = config.instances.firstOrNull { it.id == (instanceId ?: config.selectedInstanceId) } ?: config.instances.firstOrNull()
    // Compared against each frame id further down to mark the card that is currently selected.
    val selectedFrame = QuestService.getFrameForInstance(instance)
    val previewCoverPath = instance?.iconPath
    val winter = ThemeManager.isWinter()
    // The tab is stored as the literal button label, so every comparison with "Рамки" or "Квесты"
    // must use exactly these strings.
    var tab by remember { mutableStateOf("Рамки") }
    // Null hides the banner. Every tab switch resets it to null, so a message never carries over
    // from one tab to the other.
    var lockedMessage by remember { mutableStateOf<String?>(null) }
    val winterEasterEggClaimed = config.winterEasterEggClaimed
    // Unlike the two counters below, this list is not keyed on config. A new config object alone
    // does not rebuild it unless the tick or the easter-egg flag also changes.
    val frames = remember(progressTick, winterEasterEggClaimed) { QuestService.visibleFrames(config) }
    // Counts only frames in the visible list. With 9 visible frames of which 3 are unlocked, the
    // header reads "3 / 9".
    val completedFrames = remember(progressTick, config) { frames.count { QuestService.isFrameUnlocked(it.id, config) } }
    val doneQuests = remember(progressTick, config) { QuestService.quests.count { QuestService.isQuestClaimed(it.id, config) } }
    // Remembered per theme flag, so the style object is rebuilt only when the winter state flips.
    val scrollbarStyle = remember(winter) {
        ScrollbarStyle(
            minimalHeight = 44.dp,
            thickness = 10.dp,
            shape = RectangleShape,
            hoverDurationMillis = 180,
            unhoverColor = if (winter) Color(0xFF3A6A9B) else Color(0xFF5A544F),
            hoverColor = if (winter) Color(0xFF6BC6F5) else Color(0xFF88E042),
        )
    }
    val accentColor = if (winter) Color(0xFFFFD54F) else Color(0xFF88E042)
    val dividerColor = Color(0xFF36302C).themed()

    // The full-screen backdrop dismisses the dialog on click. Passing null as the indication
    // suppresses any ripple on the dim layer.
    Box(
        Modifier.fillMaxSize().background(Color(0xD90D0C0B).themed()).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(
            // The empty click handler keeps clicks on the panel from reaching the dismissing backdrop.
            modifier = Modifier.width(1020.dp).height(820.dp).graphicsLayer().clickable(remember { MutableInteractionSource() }, null) { },
            contentPadding = 26.dp
        ) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    PixelButton("Рамки", { tab = "Рамки"; lockedMessage = null }, style = if (tab == "Рамки") PixelButtonStyle.AMBER else PixelButtonStyle.GRAY, height = 48.dp, fontSize = 17, horizontalPadding = 28.dp)
                    Spacer(Modifier.width(12.dp))
                    PixelButton("Квесты", { tab = "Квесты"; lockedMessage = null }, style = if (tab == "Квесты") PixelButtonStyle.AMBER else PixelButtonStyle.GRAY, height = 48.dp, fontSize = 17, horizontalPadding = 28.dp)
                    Spacer(Modifier.weight(1f))
                    // The counter follows the active tab: unlocked over visible frames, or claimed
                    // quests over all quests.
                    Text(if (tab == "Рамки") "$completedFrames / ${frames.size}" else "$doneQuests / ${QuestService.quests.size}", color = Color(0xFFD6DCE5), fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                    Spacer(Modifier.width(18.dp))
                    PixelButton("X", onDismiss, style = PixelButtonStyle.GRAY, height = 48.dp, fontSize = 17, horizontalPadding = 18.dp)
                }
                Spacer(Modifier.height(16.dp))
                HorizontalDivider(thickness = 1.dp, color = dividerColor)
                // The banner is shown only on the "Рамки" tab. Its button jumps to the quest list
                // and clears the message in the same step.
                if (lockedMessage != null && tab == "Рамки") {
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(lockedMessage!!, color = Color(0xFFFFCA28), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                        PixelButton("Квесты", { tab = "Квесты"; lockedMessage = null }, style = PixelButtonStyle.AMBER, height = 36.dp, fontSize = 14, horizontalPadding = 18.dp)
                    }
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(thickness = 1.dp, color = dividerColor)
                }
                Spacer(Modifier.height(16.dp))
                if (tab == "Рамки") {
                    // This grid state is remembered inside the tab branch, so it leaves
                    // composition when the tab changes and the scroll position starts again from
                    // the top on return.
                    val gridState = rememberLazyGridState()
                    Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
                        // The 18.dp end padding keeps card content clear of the 10.dp scrollbar
                        // that overlays the right edge of the Box.
                        LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize().padding(end = 18.dp), state = gridState, contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                            // Frame ids serve as lazy-grid keys, and Compose rejects duplicate
                            // keys, so the visible frames must have distinct ids.
                            items(frames, key = { it.id }) { frame ->
                                FrameCard(frame, QuestService.isFrameUnlocked(frame.id, config), selectedFrame == frame.id, instance != null, { lockedMessage = "Для экипировки выберите сборку" }, {
                                    // The lambda passed just before this one only sets a banner
                                    // asking for an instance to be chosen. This one equips through
                                    // QuestService and then reports the result. The onLocked
                                    // handler looks up the first quest whose reward frame has this
                                    // id and names it in the banner, or falls back to a generic
                                    // message when no quest matches.
                                    QuestService.equipFrameFromQuestDialog(frame.id, instance)
                                    // The wording depends on frame.unlockAtCompletion, so frames
                                    // of that kind get a separate confirmation text.
                                    lockedMessage = if (frame.unlockAtCompletion) "Рамка активирована после завершения 2/2" else "Рамка активирована и отображается в лаунчере"
                                }, accentColor, previewCoverPath, onLocked = {
                                    val quest = QuestService.quests.firstOrNull { it.rewardFrame.id == frame.id }
                                    lockedMessage = if (quest != null) "Рамка откроется за квест «${quest.title}»" else "Рамка пока закрыта"
                                })
                            }
                        }
                        // The scrollbar is bound to the same gridState as the grid, so dragging it
                        // scrolls the cards.
                        VerticalScrollbar(rememberScrollbarAdapter(gridState), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = scrollbarStyle)
                    }
                } else {
                    // Like the grid state, this list state lives only while the quest tab is
                    // shown.
                    val listState = rememberLazyListState()
                    Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
                        LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 18.dp), state = listState, contentPadding = PaddingValues(bottom = 12.dp)) {
                            // Rows are keyed by quest id, but the position idx also drives the
                            // displayed number, the row striping and the completion and claim
                            // calls.
                            itemsIndexed(QuestService.quests, key = { _, q -> q.id }) { idx, quest ->
                                val claimed = QuestService.isQuestClaimed(quest.id, config)
                                // Supplies the done/total pair printed after the reward line, for
                                // example "2/5".
                                val progress = quest.progress(config)
                                // Rows with an odd idx (1, 3, 5, and so on) get a tinted
                                // background, and rows with an even idx stay transparent, which
                                // gives alternating stripes.
                                Row(Modifier.fillMaxWidth().background(if (idx % 2 == 1) Color(0xFF141821) else Color.Transparent).padding(start = 18.dp, end = 26.dp, top = 13.dp, bottom = 13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Box(Modifier.width(235.dp).height(50.dp).border(1.dp, Color(0xFF343B4C)).background(Color(0xFF0D0E10)).padding(4.dp), contentAlignment = Alignment.CenterStart) {
                                        // The custom canvas icon replaces the text mark only after
                                        // the quest is claimed. Unclaimed quests, and quests
                                        // without a custom icon, show quest.mark at its own font
                                        // size.
                                        if (quest.hasCustomAchievementIcon && claimed) AchievementIconCanvas(id = quest.achievementIconId, modifier = Modifier.fillMaxSize())
                                        else Text(quest.mark, color = Color(0xFFFFCB25), fontSize = quest.markFontSize.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily)
                                    }
                                    Spacer(Modifier.width(14.dp))
                                    Column(Modifier.weight(1f)) {
                                        // Numbering is 1-based, so the quest at idx 0 is shown as
                                        // "Квест 1".
                                        Text("Квест ${idx + 1}: ${quest.displayTitle(config)}", color = if (claimed) Color(0xFF7CFF22) else Color.White, fontSize = 19.sp, fontFamily = minecraftFontFamily)
                                        Spacer(Modifier.height(3.dp))
                                        // Claimed quests switch both text lines to green tones.
                                        // The numbers come from quest.progress, not from the
                                        // claimed flag.
                                        Text("${quest.rewardLine}  ${progress.done}/${progress.total}", color = if (claimed) Color(0xFF78FF1E) else Color(0xFFC9C9D1), fontSize = 16.sp, fontFamily = minecraftFontFamily)
                                    }
                                    // A completed quest is claimed here, which unlocks its frame.
                                    if (!claimed && QuestService.isQuestCompleted(idx, config)) {
                                        // The claim is made by list position:
                                        // QuestService.claimQuest receives idx, not quest.id. The
                                        // order of QuestService.quests must therefore match what
                                        // the service expects for both isQuestCompleted and
                                        // claimQuest.
                                        Spacer(Modifier.width(14.dp))
                                        PixelButton("Забрать", { QuestService.claimQuest(idx) }, style = PixelButtonStyle.GREEN, height = 40.dp, fontSize = 15, horizontalPadding = 18.dp)
                                    }
                                }
                                // Each row, including the last one, is followed by a divider.
                                HorizontalDivider(thickness = 1.dp, color = dividerColor)
                            }
                        }
                        // This scrollbar is bound to listState and overlays the 18.dp end padding
                        // of the list.
                        VerticalScrollbar(rememberScrollbarAdapter(listState), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(), style = scrollbarStyle)
                    }
                }
            }
        }
    }
}

/**
 * Draws a padlock on an 8-by-8 grid. Each cell is one eighth of the canvas width. The top row
 * forms a bar, two posts hang down from it, a wide body fills the lower half, and a dark slot
 * marks the keyhole.
 */
@Composable
internal fun PixelLockIcon(size: Dp = 14.dp, color: Color = Color.Gray) {
    Canvas(Modifier.size(size)) {
        // Here size means the DrawScope pixel size, not the Dp parameter. The icon assumes a
        // square canvas, which Modifier.size guarantees. For example, a 16px-wide canvas gives p =
        // 2px, so the body drawn below spans 12 by 8 px.
        val p = this.size.width / 8f
        drawRect(color, Offset(2f * p, 1f * p), Size(4f * p, 1f * p))
        // The left and right posts sit in columns 2 and 5 and span rows 2–3. They join the top bar
        // to the body, which starts at row 4.
        drawRect(color, Offset(2f * p, 2f * p), Size(1f * p, 2f * p))
        drawRect(color, Offset(5f * p, 2f * p), Size(1f * p, 2f * p))
        drawRect(color, Offset(1f * p, 4f * p), Size(6f * p, 4f * p))
        // The keyhole is drawn last so it paints over the body. It is 1 cell wide and 1.8 cells
        // tall, starting half a cell in from column 3, which places it at the horizontal centre.
        drawRect(Color(0xFF221F1D).themed(), Offset(3.5f * p, 5.2f * p), Size(1f * p, 1.8f * p))
    }
}
