package com.pririno.service

/**
 * Which window the app shows: the launcher or the winter mini-game.
 */
enum class AppWindowMode { LAUNCHER, MINI_GAME }
