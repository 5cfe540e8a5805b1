package com.pririno.installer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed

/**
 * Pixel checkbox with its label; the whole row toggles the value.
 */
@Composable
fun InstallerCheckboxItem(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                indication = null,
                interactionSource = interactionSource,
                onClick = { onCheckedChange(!checked) }
            )
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(themed(Color(0xFF1E1C1A)))
                .border(2.dp, if (checked) Color(0xFFFFAF4A) else themed(Color(0xFF48423E)))
        ) {
            if (checked) {
                // Check mark on an 8×8 cell grid inside the 2 dp border.
                Canvas(Modifier.size(20.dp).padding(4.dp)) {
                    val px = size.width / 8f
                    fun r(nx: Int, ny: Int, nw: Int, nh: Int) {
                        drawRect(Color(0xFF55FF55), Offset(nx * px, ny * px), Size(nw * px + 0.2f, nh * px + 0.2f))
                    }
                    r(0, 3, 2, 2); r(2, 5, 2, 2); r(4, 3, 2, 2); r(6, 1, 2, 2)
                }
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp,
            fontFamily = minecraftFontFamily
        )
    }
}
