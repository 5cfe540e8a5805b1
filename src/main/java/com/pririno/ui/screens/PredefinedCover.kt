package com.pririno.ui.screens

/**
 * Предустановленная обложка
 */
private data class PredefinedCover(
    val id: String,
    val name: String,
    val path: String
)
