package com.pririno.service

/**
 * Pairs an id with a title. Equality and hashing use all fields.
 */
data class CoverFrameInfo(val id: String, val title: String, val unlockAtCompletion: Boolean = false)
