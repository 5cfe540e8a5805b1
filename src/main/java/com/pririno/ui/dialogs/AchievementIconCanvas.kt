package com.pririno.ui.dialogs

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.pririno.service.QuestService

/**
 * Pixel achievement plate of a claimed quest: a tile with a play arrow (launch quests) or a clock
 * (play-time quests), a filled bar and one pip per quest tier, coloured after the reward frame.
 */
@Composable
internal fun AchievementIconCanvas(id: String, modifier: Modifier = Modifier) {
    val index = remember(id) { QuestService.quests.indexOfFirst { it.achievementIconId == id } }
    val quest = QuestService.quests.getOrNull(index)
    val (main, light, dark) = when (quest?.rewardFrame?.id) {
        "dark" -> Triple(Color(0xFF6A625C), Color(0xFF8E857E), Color(0xFF2A2623))
        "white" -> Triple(Color(0xFFE5E5E5), Color(0xFFFFFFFF), Color(0xFFA0A0A0))
        "gold" -> Triple(Color(0xFFD99B26), Color(0xFFFFD859), Color(0xFF8C5A0B))
        "ruby" -> Triple(Color(0xFFB5242E), Color(0xFFFF5964), Color(0xFF660E14))
        "diamond" -> Triple(Color(0xFF36C2C7), Color(0xFF80F5F2), Color(0xFF196E73))
        "netherite" -> Triple(Color(0xFF6A5E68), Color(0xFF8F8190), Color(0xFF2A252A))
        else -> Triple(Color(0xFF7D7D7D), Color(0xFFA8A8A8), Color(0xFF4B4B4B))
    }
    val isPlayTime = quest?.id?.startsWith("play_") == true

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The plate is a 12-cell-high grid; the tile on the left is 10 by 10 cells.
        val p = h / 12f
        fun cell(x: Float, y: Float, cw: Float, ch: Float, c: Color) =
            drawRect(c, Offset(x * p, y * p), Size(cw * p + 0.3f, ch * p + 0.3f))

        cell(1f, 1f, 10f, 10f, dark)
        cell(2f, 2f, 8f, 8f, Color(0xFF1A1D24))
        cell(1f, 1f, 10f, 1f, light)
        cell(1f, 1f, 1f, 10f, light)
        if (isPlayTime) {
            // Clock: ring, face, then the two hands from the centre.
            cell(4f, 3f, 4f, 1f, main); cell(4f, 8f, 4f, 1f, main)
            cell(3f, 4f, 1f, 4f, main); cell(8f, 4f, 1f, 4f, main)
            cell(4f, 4f, 4f, 4f, Color(0xFFF2EBD9))
            cell(5.5f, 4.5f, 1f, 2f, dark); cell(5.5f, 5.5f, 2f, 1f, dark)
        } else {
            // Play arrow: columns get shorter toward the tip.
            for (col in 0 until 5) {
                cell(4f + col, 3f + col * 0.6f, 1f, 6f - col * 1.2f, main)
            }
        }

        // Bar from the tile to the pips, always full: the icon shows only for a claimed quest.
        val tiers = (index + 1).coerceAtLeast(1)
        val pipsW = tiers * 2f * p
        val barStart = 13f * p
        val barEnd = (w - pipsW - 2f * p).coerceAtLeast(barStart + p)
        drawRect(dark, Offset(barStart, 5f * p), Size(barEnd - barStart, 2f * p))
        drawRect(main, Offset(barStart, 5f * p), Size(barEnd - barStart, 1.3f * p))
        drawRect(light, Offset(barStart, 5f * p), Size(barEnd - barStart, 0.5f * p))
        repeat(tiers) { i ->
            val x = w - p - (i + 1) * 2f * p
            drawRect(light, Offset(x, 4f * p), Size(1.4f * p, 1.4f * p))
            drawRect(main, Offset(x, 5.4f * p), Size(1.4f * p, 2.6f * p))
        }
    }
}
