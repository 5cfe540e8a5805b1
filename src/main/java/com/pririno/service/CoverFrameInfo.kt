package com.pririno.service

/**
 * Pairs an id with a title. Equality and hashing use both fields.
 */
data class CoverFrameInfo(val id: String, val title: String)
