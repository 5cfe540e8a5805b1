/*
 * Particle with mutable position, velocity and life; size, maxLife and colour fixed.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.graphics.Color

internal class GameParticle(
	var x: Float,
	var y: Float,
	var vx: Float,
	var vy: Float,
	val size: Float,
	var life: Float,
	val maxLife: Float,
	val color: Color
)
