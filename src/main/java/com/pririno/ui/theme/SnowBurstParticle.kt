package com.pririno.ui.theme

/**
 * One snow particle of the burst drawn when the snowman of [WinterBottomScene] is tapped.
 */
internal class SnowBurstParticle(
    var x: Float,
    var y: Float,
    val vx: Float,
    var vy: Float,
    val size: Float,
    val maxLife: Float,
    var life: Float,
    val bright: Boolean,
)
