package com.pririno.ui.theme

/**
 * Parameters of one snowflake: its anchor position and how many fall and
 * sway cycles it makes.
 */
internal data class SnowFlake(
    val xFrac: Float,        // anchor position, fraction of sky width
    val yOffset: Float,      // vertical start offset
    val cycles: Int,         // full periods per one fall
    val swayCycles: Int,     // horizontal oscillations per fall
    val swayPhase: Float,    // start angle so flakes don't sway in unison
    val sizeDp: Float,
    val bright: Boolean,
)
