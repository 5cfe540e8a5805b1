/*
 * Draws two pixel-style progress bars. The determinate bar animates toward the clamped progress
 * value, and the indeterminate bar slides a block across the track on an endless 1100 ms loop.
 * Both stack an optional status line above a bordered box whose Canvas paints a dark inset
 * background and then the fill. The fill is either three stacked green rectangles (base, light top
 * bevel, dark bottom bevel) or, when ThemeManager.isWinter() is true, the candy texture drawn by
 * drawCandyFill. That texture is built lazily once and shared by every bar.
 */
package com.pririno.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.ui.theme.ThemeManager

/**
 * Ретро-индикатор прогресса:
 * рамка в стиле "инвентаря" + заливка с фаской, как полоса опыта Minecraft.
 */
@Composable
fun PixelProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    statusText: String? = null,
    height: Dp = 22.dp
) {
    // Only the clamped value is animated, so a progress of 1.4 settles at 1f and -0.2 settles at
    // 0f. Each new progress glides there over 120 ms, and both the percentage label and the fill
    // width read this animated value, so they move together.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(120)
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A null, empty or whitespace-only statusText hides the whole row, including the
        // percentage, and leaves only the bar.
        if (!statusText.isNullOrBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = statusText,
                    style = TextStyle(
                        fontFamily = minecraftFontFamily,
                        fontSize = 13.sp,
                        color = Color(0xFFD4CEC7),
                        fontWeight = FontWeight.Bold
                    )
                )
                // toInt truncates, so an animated value of 0.999 shows 99%. The label reaches 100%
                // only when the animation lands exactly on 1f.
                Text(
                    text = "${(animated * 100).toInt()}%",
                    style = TextStyle(
                        fontFamily = minecraftFontFamily,
                        fontSize = 13.sp,
                        color = themed(Color(0xFF88E042)),
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }

        // Рамка: тёмная каменная кайма + утопленный фон + заливка
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(themed(Color(0xFF141211)))
                .border(2.dp, themed(Color(0xFF3E3A36)))
                .padding(2.dp)
        ) {
            // The Canvas fills the box after the 2 dp padding, which is applied after the 2 dp
            // border. All drawing therefore starts just inside the border, and w and h are the
            // inner track size.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height

                // Утопленный фон: очень тёмный серый камень
                drawRect(
                    color = themed(Color(0xFF0F0E0D)),
                    topLeft = Offset.Zero,
                    size = size
                )

                // Заливка как у опыта — ровный зелёный и светлая/тёмная фаска
                val fillWidth = (w * animated).coerceAtLeast(0f)
                // Widths of 1 px or less draw nothing in either theme, so progress 0 leaves only
                // the dark background. Otherwise the winter check chooses between the candy fill
                // and the green fill.
                if (fillWidth > 1f && ThemeManager.isWinter()) {
                    // Леденец: карамельные полосы (красный ↔ белый) 4px + фаски.
                    drawCandyFill(this, 0f, fillWidth, h)
                } else if (fillWidth > 1f) {
                    // The draw order matters: the two bevel strips overwrite the top and bottom 2
                    // dp of the base rectangle. With w = 300 px and animated = 0.5, all three
                    // rectangles are 150 px wide.
                    val bevel = 2.dp.toPx()
                    drawRect(
                        color = themed(Color(0xFF5CA32E)),
                        topLeft = Offset.Zero,
                        size = Size(fillWidth, h)
                    )
                    drawRect(
                        color = themed(Color(0xFF88E042)),
                        topLeft = Offset.Zero,
                        size = Size(fillWidth, bevel)
                    )
                    drawRect(
                        color = themed(Color(0xFF285412)),
                        topLeft = Offset(0f, h - bevel),
                        size = Size(fillWidth, bevel)
                    )
                }
            }
        }
    }
}

/**
 * Неопределённый индикатор прогресса в пиксельном стиле.
 * Блок заливки (32 % ширины) по кругу проходит через полосу.
 */
@Composable
fun PixelIndeterminateProgressBar(
    modifier: Modifier = Modifier,
    statusText: String? = null,
    height: Dp = 18.dp
) {
    // The phase runs linearly from 0 to 1 in 1100 ms and then jumps back to 0, so the block always
    // moves left to right.
    val transition = rememberInfiniteTransition()
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (!statusText.isNullOrBlank()) {
            Text(
                text = statusText,
                style = TextStyle(
                    fontFamily = minecraftFontFamily,
                    fontSize = 14.sp,
                    color = Color(0xFFD4CEC7)
                )
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(themed(Color(0xFF141211)))
                .border(2.dp, themed(Color(0xFF3E3A36)))
                .padding(2.dp)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                drawRect(
                    color = themed(Color(0xFF0F0E0D)),
                    topLeft = Offset.Zero,
                    size = size
                )
                // Сплошной бегущий блок, обрезанный по краям полосы.
                val blockW = w * 0.32f
                // The block's left edge travels from -blockW to w, so it starts fully hidden on
                // the left and ends fully hidden on the right. With w = 100: blockW = 32, phase 0
                // gives -32, phase 0.5 gives 34, and phase 1 gives 100.
                val startX = (w + blockW) * phase - blockW
                val bevel = 2.dp.toPx()
                // Clipping both edges to the track keeps partly hidden blocks inside it. With w =
                // 100 and phase 0.1: startX = -18.8, so visibleLeft = 0, visibleRight = 13.2 and
                // visibleW = 13.2.
                val visibleLeft = startX.coerceIn(0f, w)
                val visibleRight = (startX + blockW).coerceIn(0f, w)
                val visibleW = (visibleRight - visibleLeft).coerceAtLeast(0f)
                // Outside the track both edges clamp to the same bound, visibleW becomes 0, and
                // nothing is drawn for that frame.
                if (visibleW > 0f && ThemeManager.isWinter()) {
                    // Леденец: блок движется, полосы остаются на месте.
                    drawCandyFill(this, visibleLeft, visibleW, h)
                } else if (visibleW > 0f) {
                    drawRect(
                        color = themed(Color(0xFF5CA32E)),
                        topLeft = Offset(visibleLeft, 0f),
                        size = Size(visibleW, h)
                    )
                    drawRect(
                        color = themed(Color(0xFF88E042)),
                        topLeft = Offset(visibleLeft, 0f),
                        size = Size(visibleW, bevel)
                    )
                    drawRect(
                        color = themed(Color(0xFF285412)),
                        topLeft = Offset(visibleLeft, h - bevel),
                        size = Size(visibleW, bevel)
                    )
                }
            }
        }
    }
}

// Текстура леденца: bitmap 32×32 из диагональных полос клетками по
// 4 px, рисуется один раз, затем повторяется через ShaderBrush.
private val cachedCandyBrush: androidx.compose.ui.graphics.ShaderBrush by lazy {
    // The tile is 32 px with 4 px cells, giving an 8 × 8 grid of cells.
    val s = 32
    val cell = 4
    val bitmap = androidx.compose.ui.graphics.ImageBitmap(s, s)
    val canvas = androidx.compose.ui.graphics.Canvas(bitmap)
    // Anti-aliasing is off so the cell edges stay hard pixels instead of blurred.
    val paint = androidx.compose.ui.graphics.Paint().apply { isAntiAlias = false }
    paint.color = Color(0xFFF2F7FB) // сахарные полосы (почти белые)
    canvas.drawRect(0f, 0f, s.toFloat(), s.toFloat(), paint)
    paint.color = Color(0xFFD0342C) // красный леденец
    for (y in 0 until s / cell) {
        for (x in 0 until s / cell) {
            // A cell is red when (x + y) % 4 is 0 or 1, which gives diagonal bands two cells red
            // and two cells white. For example, (0,0) and (1,0) are red while (2,0) and (1,1) are
            // white. The pattern repeats every 4 cells (16 px), so the 32 px tile joins seamlessly
            // when repeated.
            if ((x + y) % 4 < 2) {
                canvas.drawRect(
                    x * cell.toFloat(), y * cell.toFloat(),
                    (x + 1) * cell.toFloat(), (y + 1) * cell.toFloat(), paint
                )
            }
        }
    }
    // The tile repeats on both axes in canvas coordinates, anchored at the canvas origin rather
    // than at the rectangle's left edge. Because of this, the stripes do not shift when a fill's
    // left or width changes.
    androidx.compose.ui.graphics.ShaderBrush(
        androidx.compose.ui.graphics.ImageShader(
            bitmap,
            androidx.compose.ui.graphics.TileMode.Repeated,
            androidx.compose.ui.graphics.TileMode.Repeated
        )
    )
}

/**
 * Paints the shared candy texture over the given horizontal span, then adds a white top bevel and
 * a blue-grey bottom bevel. Each bevel is 2 dp but never more than a quarter of h; for example, h
 * = 6 px gives 1.5 px bevels, so the two never overlap. The texture bitmap is created on the first
 * winter draw and reused by every bar afterward.
 */
private fun drawCandyFill(
    scope: androidx.compose.ui.graphics.drawscope.DrawScope,
    left: Float,
    width: Float,
    h: Float
) {
    scope.drawRect(
        brush = cachedCandyBrush,
        topLeft = Offset(left, 0f),
        size = Size(width, h)
    )
    // Фаски поверх: светлая сверху, сине-серая снизу.
    val bevel = with(scope) { 2.dp.toPx().coerceAtMost(h * 0.25f) }
    scope.drawRect(Color(0xFFFFFFFF), Offset(left, 0f), Size(width, bevel))
    // The bottom bevel starts at h - bevel so it ends flush with the bottom of the track.
    scope.drawRect(Color(0xFF9FB8CE), Offset(left, h - bevel), Size(width, bevel))
}
