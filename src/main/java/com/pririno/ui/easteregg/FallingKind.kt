/*
 * Falling item kinds: three gift colours, a gold star, two hazards.
 */
package com.pririno.ui.easteregg

internal enum class FallingKind {
	GIFT_RED, GIFT_BLUE, GIFT_GREEN, STAR_GOLD,
	HAZARD_ICICLE, HAZARD_COAL
}
