package com.pririno.ui.easteregg

/** Падающий предмет. */
internal class FallingEntity(
	var x: Float,
	var y: Float,
	val vy: Float,
	val vxDrift: Float,     // без покачивания
	val swayAmp: Float,     // амплитуда боковых колебаний
	val phaseOffset: Float,
	val kind: FallingKind
)
