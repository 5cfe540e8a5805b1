/*
 * Reads a quest's progress from the launcher config through its provider function, capped at the
 * target, and shows the task only once QuestService reports the quest available by its position in
 * the quest list.
 */
package com.pririno.service

data class QuestDefinition(
    val id: String,
    val title: String,
    val description: String,
    val rewardFrame: CoverFrameInfo,
    val target: Long,
    val currentProvider: (LauncherConfig) -> Long,
    val hasCustomAchievementIcon: Boolean = true,
    val achievementIconId: String = id,
    val mark: String = "?",
    val markFontSize: Int = 28
) {
    val rewardLine: String get() = "Награда: рамка «${rewardFrame.title}»"

    /**
     * Capped at target, so a provider returning 12 against a target of 10 gives 10 of 10.
     */
    fun progress(cfg: LauncherConfig): QuestProgress =
        QuestProgress(minOf(currentProvider(cfg), target), target)

    // A quest still waiting for the earlier ones to be claimed hides its task
    fun displayTitle(cfg: LauncherConfig): String {
        val index = QuestService.quests.indexOfFirst { it.id == id }
        return if (QuestService.isQuestAvailable(index, cfg)) "$title — $description" else "$title — ???"
    }
}

data class QuestProgress(val done: Long, val total: Long)
