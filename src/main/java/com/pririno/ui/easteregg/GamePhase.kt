package com.pririno.ui.easteregg

internal enum class GamePhase {
	INTRO,
	COUNTDOWN,
	PLAYING,
	CUTSCENE,        // короткая анимация при levelup
	WALK_TO_GIFT,    // Claus идёт к подарку
	GIFT_CLOSED,     // закрытый подарок перед Claus
	GIFT_SETTLING,   // подарок оседает
	GIFT_UNBOXING,   // распаковка подарка
	REWARD_REVEALED, // открытая награда
	GAME_OVER,
	/**
	 * Victory and abort each have their own exit phase.
	 */
	EXITING_VICTORY, // уход после победы
	EXITING_ABORT    // уход после прерывания
}
