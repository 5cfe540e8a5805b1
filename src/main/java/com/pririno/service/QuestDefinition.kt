package com.pririno.service

/**
 * Progress comes from calling currentProvider with a LauncherConfig; this class stores no computed
 * value.
 */
data class QuestDefinition(
    val id: String,
    val title: String,
    val description: String,
    val rewardFrame: CoverFrameInfo,
    val target: Long,
    val currentProvider: (LauncherConfig) -> Long
)
