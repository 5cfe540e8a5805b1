package com.pririno.ui.easteregg

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

private const val ROUND_DURATION_SEC = 30f

private const val TARGET_WIN_SCORE   = 500

private fun gameHash(x: Int, y: Int): Int {
    // Int arithmetic wraps on overflow, so the same (x, y) always yields the same scrambled value.
    var h = x * 374761393 + y * 668265263 + 625341585
    h = (h xor (h ushr 13)) * 1274126177
    return h  xor (h ushr 16)
}

// ── Sprites ──────────────────────────────────────────────────────────────────

/**
 * Crée un [ImageBitmap] depuis une liste de chaînes (une chaîne par ligne de pixels),
 * en utilisant [palette] pour mapper chaque caractère à une [Color].
 * La largeur est celle de la plus longue chaîne (1 si la liste est vide).
 * Les caractères absents de [palette] sont traités comme transparents (null).
 */
internal fun buildPixelSprite(rows: List<String>, palette: Map<Char, Color>): ImageBitmap {
    val h   = rows.size
    val w   = rows.maxOfOrNull { it.length } ?: 1
    val bmp = ImageBitmap(w, h)
    val can = Canvas(bmp)
    // Anti-aliasing stays off so each 1×1 rectangle fills exactly one pixel with no blended edges.
    val pnt = Paint().also { it.isAntiAlias = false }
    rows.forEachIndexed { y, row ->
        row.forEachIndexed { x, char ->
            palette[char]?.let { color ->
                pnt.color = color
                // Rows shorter than w leave their remaining pixels transparent.
                can.drawRect(x.toFloat(), y.toFloat(), x + 1f, y + 1f, pnt)
            }
        }
    }
    return bmp
}
