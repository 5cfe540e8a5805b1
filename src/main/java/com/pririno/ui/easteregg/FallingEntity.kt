package com.pririno.ui.easteregg

/** Padající předmět. */
internal class FallingEntity(
	var x: Float,
	var y: Float,
	val vy: Float,
	val vxDrift: Float,     // bez sway
	val swayAmp: Float,     // amplituda bočního kmitu
	val phaseOffset: Float,
	val kind: FallingKind
)
