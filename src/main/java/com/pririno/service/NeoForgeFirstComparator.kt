package com.pririno.service

/**
 * Порядок: файл NeoForge, затем версии без лоадера Forge, затем версии с Forge.
 * Используется в filterVersionsForLoader для сортировки списка.
 */
internal class NeoForgeFirstComparator : Comparator<ModrinthVersion> {

    override fun compare(a: ModrinthVersion, b: ModrinthVersion): Int =
        compareValues(a.sortKey(), b.sortKey())

    private fun ModrinthVersion.sortKey(): Int {
        // Uses the primary file, else the first one; with no files the name is empty, so only the
        // loader list decides the key.
        val fname = (files.firstOrNull { it.primary } ?: files.firstOrNull())
            ?.filename?.lowercase() ?: ""
        return when {
            fname.contains("neoforge") -> 0
            loaders.none { it.equals("forge", ignoreCase = true) } -> 1
            else -> 2
        }
    }
}
