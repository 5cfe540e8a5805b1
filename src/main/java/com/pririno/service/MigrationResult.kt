/*
 * Tallies a migration: worlds copied and skipped, packs copied, and whether servers.dat was
 * copied.
 */
package com.pririno.service

data class MigrationResult(
    val copiedWorlds: Int,
    val skippedWorlds: Int,
    val copiedServersDat: Boolean,
    val copiedResourcePacks: Int,
    val copiedShaderPacks: Int
)
