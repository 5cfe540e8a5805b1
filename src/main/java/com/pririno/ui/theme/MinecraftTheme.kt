/*
 * Getter forwarding ResourceService's font family, re-read on every access.
 */
package com.pririno.ui.theme

import androidx.compose.ui.text.font.FontFamily
import com.pririno.service.ResourceService

val minecraftFontFamily: FontFamily get() = ResourceService.minecraftFontFamily
