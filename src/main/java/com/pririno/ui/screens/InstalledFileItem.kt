/*
 * Pairs an installed file with its name, enabled flag and project type.
 */
package com.pririno.ui.screens

import java.io.File

internal data class InstalledFileItem(
    val file: File,
    val name: String,
    val isEnabled: Boolean,
    val projectType: String
)
