/*
 * Takes the first quest from progress to claim to frame equipping, all inside one
 * SwingUtilities.invokeAndWait block so every QuestService and ConfigService call runs on the EDT.
 */
package com.pririno.service

import com.pririno.model.Instance
import com.pririno.model.ModLoader
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QuestServiceTest {
    init { TestHome.ensure() }

    @Test
    fun progressClaimAndEquip() = SwingUtilities.invokeAndWait {
        val inst = Instance("quest-inst", "Q", "1.20.1", ModLoader.VANILLA)
        ConfigService.addInstance(inst)
        val first = QuestService.quests[0]
        // The launch counter lives in the shared config and may already be nonzero from other
        // tests. Only when it is zero does the test check that claiming an unfinished quest
        // unlocks nothing, and then record one launch.
        if (ConfigService.config.questLaunchCount == 0) {
            assertFalse(QuestService.isQuestCompleted(0))
            QuestService.claimQuest(0)
            assertFalse(QuestService.isFrameUnlocked(first.rewardFrame.id))
            QuestService.recordLaunch()
        }
        // With the launch recorded, the first quest reports done as 1 and counts as completed.
        assertEquals(1L, first.progress(ConfigService.config).done)
        assertTrue(QuestService.isQuestCompleted(0))
        // Claiming again, now on a completed quest, unlocks its reward frame.
        QuestService.claimQuest(0)
        assertTrue(QuestService.isFrameUnlocked(first.rewardFrame.id))

        // Equipping through the quest dialog path sets the frame for this instance.
        QuestService.equipFrameFromQuestDialog(first.rewardFrame.id, inst)
        assertEquals(first.rewardFrame.id, QuestService.getFrameForInstance(inst))
        // A frame whose quest is not claimed yet cannot be equipped
        QuestService.selectFrame("netherite", inst)
        assertEquals(first.rewardFrame.id, QuestService.getFrameForInstance(inst))
    }
}
