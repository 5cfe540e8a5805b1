package com.pririno.service

import java.io.File

/**
 * Holds only counts and presence flags for the data found, not its contents.
 */
data class ExternalLauncherSource(
    val id: String,
    val name: String,
    val gameDir: File,       // основная папка данных
    val accountFiles: List<File>,  // файлы аккаунтов для парсинга
    val worldCount: Int,
    val hasServersDat: Boolean,
    val hasResourcePacks: Boolean,
    val hasShaderPacks: Boolean,
)
