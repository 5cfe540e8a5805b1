/*
 * Turns a byte count into a short label with Russian units and 1024-based steps, so 1536 gives
 * "1.5 КБ". Locale.ROOT always uses a dot as the decimal separator.
 */
package com.pririno.ui.screens

import java.util.Locale

/** Размер файла для подписи: 512 Б, 1.5 КБ, 12.3 МБ. */
internal fun formatFileSize(bytes: Long): String {
    val kb = 1024.0
    val mb = kb * 1024
    val gb = mb * 1024
    return when {
        bytes < kb -> "$bytes Б"
        bytes < mb -> String.format(Locale.ROOT, "%.1f КБ", bytes / kb)
        bytes < gb -> String.format(Locale.ROOT, "%.1f МБ", bytes / mb)
        else -> String.format(Locale.ROOT, "%.2f ГБ", bytes / gb)
    }
}
