/*
 * Tracks launch and play-time counters in the launcher config, turns them into a fixed chain of
 * quests that unlock cover frames, and applies the chosen frame either globally or to a single
 * instance. Each call reads the current ConfigService.config and persists changes by saving a
 * modified copy. Readers touch frameUpdateTick so Compose re-reads them, and the mutators that
 * change quest or frame state increment it afterwards. Quests must be claimed in list order, and a
 * frame can be selected only once it is unlocked.
 */
package com.pririno.service

import androidx.compose.runtime.mutableStateOf
import com.pririno.model.Instance

object QuestService {

    /**
     * Seeded from the config once, when the object is first initialised; selectFrame writes both
     * this state and the config, keeping them in step.
     */
    private val _selectedFrameId = mutableStateOf(ConfigService.config.selectedFrameId)
    var selectedFrameId: String
        get() = _selectedFrameId.value
        set(value) { _selectedFrameId.value = value }

    // Incremented on changes so Compose re-reads config-derived frame and quest state
    private val _frameUpdateTick = mutableStateOf(0)
    var frameUpdateTick: Int
        get() = _frameUpdateTick.value
        set(value) { _frameUpdateTick.value = value }

    /**
     * Frames listed here are always unlocked, whatever the config holds.
     */
    val baseFrames = listOf(
        CoverFrameInfo("none", "Без рамки"),
        CoverFrameInfo("wood", "Деревянная")
    )

    val allFrames = baseFrames + listOf(
        CoverFrameInfo("dark", "Тёмная"),
        CoverFrameInfo("white", "Белая"),
        CoverFrameInfo("stone", "Каменная"),
        CoverFrameInfo("gold", "Золотая"),
        CoverFrameInfo("ruby", "Рубиновая"),
        CoverFrameInfo("diamond", "Алмазная"),
        CoverFrameInfo("netherite", "Незеритовая")
    )

    /**
     * Kept out of allFrames, so it is shown and unlocked only when winterEasterEggClaimed is set.
     */
    val winterSecretFrame = CoverFrameInfo("winter_festive", "Новогодняя")

    /**
     * List order is the unlock order: the quest at index i becomes available only after every
     * earlier id has been claimed. Launch counts are widened to Long to compare with target. For
     * example, play_10m at index 1 needs first_launch claimed and questPlayMinutes of at least 10.
     */
    val quests = listOf(
        QuestDefinition("first_launch", "Первый запуск", "Запустить игру 1 раз", CoverFrameInfo("dark", "Тёмная"), 1, { it.questLaunchCount.toLong() }),
        QuestDefinition("play_10m", "Разминка", "Наиграть 10 минут", CoverFrameInfo("white", "Белая"), 10, { it.questPlayMinutes }),
        QuestDefinition("launch_3", "Возвращение", "Запустить игру 3 раза", CoverFrameInfo("stone", "Каменная"), 3, { it.questLaunchCount.toLong() }),
        QuestDefinition("play_30m", "Игрок", "Наиграть 30 минут", CoverFrameInfo("gold", "Золотая"), 30, { it.questPlayMinutes }),
        QuestDefinition("launch_5", "Частый гость", "Запустить игру 5 раз", CoverFrameInfo("ruby", "Рубиновая"), 5, { it.questLaunchCount.toLong() }),
        QuestDefinition("play_120m", "Ветеран", "Наиграть 120 минут", CoverFrameInfo("diamond", "Алмазная"), 120, { it.questPlayMinutes }),
        QuestDefinition("launch_10", "Мастер лаунчера", "Запустить игру 10 раз", CoverFrameInfo("netherite", "Незеритовая"), 10, { it.questLaunchCount.toLong() })
    )

    fun visibleFrames(cfg: LauncherConfig = ConfigService.config): List<CoverFrameInfo> {
        frameUpdateTick // trigger recomposition
        return if (cfg.winterEasterEggClaimed) allFrames + winterSecretFrame else allFrames
    }

    fun isQuestClaimed(questId: String, cfg: LauncherConfig = ConfigService.config): Boolean {
        frameUpdateTick
        return questId in cfg.claimedQuestIds
    }

    /**
     * An index of 0 is always available because the loop is empty. The loop indexes quests
     * directly, so the index must not exceed quests.size.
     */
    fun isQuestAvailable(index: Int, cfg: LauncherConfig = ConfigService.config): Boolean {
        frameUpdateTick
        for (i in 0 until index) {
            if (quests[i].id !in cfg.claimedQuestIds) return false
        }
        return true
    }

    fun isQuestCompleted(index: Int, cfg: LauncherConfig = ConfigService.config): Boolean {
        // The range check runs first, so an out-of-range index never reaches the loop in
        // isQuestAvailable.
        if (index !in quests.indices) return false
        if (!isQuestAvailable(index, cfg)) return false
        val quest = quests[index]
        return quest.currentProvider(cfg) >= quest.target
    }

    /**
     * Returns without saving if the index is out of range, the quest is already claimed, or the
     * quest is not yet completed. This means an id is never added twice.
     */
    fun claimQuest(index: Int) {
        val cfg = ConfigService.config
        if (index !in quests.indices) return
        val quest = quests[index]
        if (quest.id in cfg.claimedQuestIds) return
        if (!isQuestCompleted(index, cfg)) return
        ConfigService.save(cfg.copy(claimedQuestIds = cfg.claimedQuestIds + quest.id))
        frameUpdateTick++
    }

    fun isFrameUnlocked(frameId: String, cfg: LauncherConfig = ConfigService.config): Boolean {
        frameUpdateTick
        if (baseFrames.any { it.id == frameId }) return true
        if (frameId == winterSecretFrame.id) return cfg.winterEasterEggClaimed
        // An id that is neither a base frame, the winter frame nor any quest reward stays locked.
        val quest = quests.find { it.rewardFrame.id == frameId } ?: return false
        return quest.id in cfg.claimedQuestIds
    }

    /**
     * The config's stored instance takes precedence over the passed object, so a frame saved by
     * selectFrameForInstance appears even if the caller holds an older Instance. Either source can
     * fall back to wood.
     */
    fun getFrameForInstance(instance: Instance?): String {
        frameUpdateTick
        if (instance == null) return "wood"
        val cfg = ConfigService.config
        val fromConfig = cfg.instances.find { it.id == instance.id }
        return (fromConfig ?: instance).coverFrameId ?: "wood"
    }

    fun selectFrame(frameId: String) {
        if (!isFrameUnlocked(frameId)) return
        selectedFrameId = frameId
        frameUpdateTick++
        ConfigService.save(ConfigService.config.copy(selectedFrameId = frameId))
    }

    /**
     * A null instance id falls back to the global selection. An id that matches no instance still
     * saves an unchanged list.
     */
    fun selectFrameForInstance(instanceId: String?, frameId: String) {
        if (!isFrameUnlocked(frameId)) return
        if (instanceId == null) {
            selectFrame(frameId)
            return
        }
        val cfg = ConfigService.config
        val updated = cfg.instances.map { inst ->
            if (inst.id == instanceId) inst.copy(coverFrameId = frameId) else inst
        }
        ConfigService.save(cfg.copy(instances = updated))
        frameUpdateTick++
    }

    fun selectFrame(frameId: String, instance: Instance) = selectFrameForInstance(instance.id, frameId)

    fun equipFrameFromQuestDialog(frameId: String, instance: Instance?) = selectFrameForInstance(instance?.id, frameId)

    fun recordLaunch() {
        val cfg = ConfigService.config
        ConfigService.save(cfg.copy(questLaunchCount = cfg.questLaunchCount + 1))
    }

    /**
     * Non-positive minutes are ignored. The minutes are added both to the matching instance and to
     * the global questPlayMinutes that the quests read, so 15 minutes takes a total of 0 to 15 and
     * meets play_10m.
     */
    fun recordPlayMinutes(minutes: Long, instanceId: String) {
        if (minutes <= 0) return
        val cfg = ConfigService.config
        val updated = cfg.instances.map { inst ->
            if (inst.id == instanceId) inst.copy(totalPlayTimeMinutes = inst.totalPlayTimeMinutes + minutes)
            else inst
        }
        ConfigService.save(cfg.copy(instances = updated, questPlayMinutes = cfg.questPlayMinutes + minutes))
    }

    /**
     * Each call adds one to the stored counter.
     */
    fun recordCatalogInstall() {
        val cfg = ConfigService.config
        ConfigService.save(cfg.copy(questCatalogInstalls = cfg.questCatalogInstalls + 1))
    }

    fun recordModpackInstall() {
        val cfg = ConfigService.config
        ConfigService.save(cfg.copy(questModpackInstalls = cfg.questModpackInstalls + 1))
    }
}
