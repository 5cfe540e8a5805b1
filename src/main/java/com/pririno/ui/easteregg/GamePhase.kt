package com.pririno.ui.easteregg

internal enum class GamePhase {
	INTRO,
	COUNTDOWN,
	PLAYING,
	CUTSCENE,        // krátká animace při levelup
	WALK_TO_GIFT,    // Claus se přesouvá k dárku
	GIFT_CLOSED,     // zavřený dárek před Clausem
	GIFT_SETTLING,   // dárek se usazuje
	GIFT_UNBOXING,   // rozbalování dárku
	REWARD_REVEALED, // odhalená odměna
	GAME_OVER,
	/**
	 * Victory and abort each have their own exit phase.
	 */
	EXITING_VICTORY, // odchod po výhře
	EXITING_ABORT    // odchod po abortu
}
