/*
 * Immutable value holding five Float parameters for one background snowflake.
 */
package com.pririno.ui.easteregg

internal data class BgSnowflake(
	val xFrac: Float,
	val speed: Float,
	val sizeMul: Float,
	val phase: Float,
	val windMul: Float
)
