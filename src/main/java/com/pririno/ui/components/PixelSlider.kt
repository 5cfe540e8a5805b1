package com.pririno.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pririno.ui.theme.themed

/**
 * PixelSlider — a drag-and-tap slider themed to match the launcher style.
 *
 * A full-size gesture box is placed over both the track and the thumb
 * and owns the pointer input, so it stays correct while the thumb moves.
 */
@Composable
fun PixelSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    step: Float = 512f,             // values snap to multiples of step when step > 0
    trackHeight: Dp = 24.dp,
    thumbWidth: Dp = 22.dp,
    thumbHeight: Dp = 34.dp
) {
    val density = LocalDensity.current

    // Hover state for the thumb
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // The gesture coroutines below restart only when their keys change, so they reach the callback
    // through state that always holds the latest one.
    val currentOnValueChange by rememberUpdatedState(onValueChange)

    // An empty or inverted range counts as a span of 1, which avoids dividing by zero.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    // Clamping keeps the thumb and the fill inside the track even when value lies outside
    // valueRange.
    val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)

    // ── Layout ─────────────────────────────────────────────────────────────
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(thumbHeight)                   // must be tall enough for the thumb
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.CenterStart,
        propagateMinConstraints = false
    ) {
        val totalWidthPx = constraints.maxWidth.toFloat()
        val thumbWidthPx = with(density) { thumbWidth.toPx() }

        // The usable pixel width for the thumb left-offset:
        // When the thumb is at fraction=1 its left edge must be (totalWidthPx - thumbWidthPx)
        val usableWidthPx = (totalWidthPx - thumbWidthPx).coerceAtLeast(1f)

        // Canonical value calculation from a raw drag/tap X pixel position.
        // Centers the thumb on the pointer.
        fun updateFromX(x: Float) {
            // The pointer marks the thumb centre, so the left edge is clamped to 0..usableWidthPx.
            // For example, with a 300px width and a 22px thumb, x = 150 gives a left edge of 139
            // and a fraction of 0.5.
            val thumbLeftPx = (x - thumbWidthPx / 2f).coerceIn(0f, usableWidthPx)
            val rawFraction = thumbLeftPx / usableWidthPx
            val rawValue = valueRange.start + rawFraction * span
            val snapped = if (step > 0f) {
                // Snapping rounds to multiples of step counted from zero, not from
                // valueRange.start. For example, with step 512 a raw 1300 gives 2.54 steps, which
                // rounds to 3 and yields 1536.
                val steps = Math.round(rawValue / step)
                (steps * step).coerceIn(valueRange.start, valueRange.endInclusive)
            } else {
                rawValue.coerceIn(valueRange.start, valueRange.endInclusive)
            }
            currentOnValueChange(snapped)
        }

        // ── Handlers ───────────────────────────────────────────────────────

        // Gesture Layer: Handles both dragging and tapping.
        val gestureModifier = Modifier
            .fillMaxSize()
            .pointerInput(usableWidthPx, valueRange, step) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // Positions are relative to the gesture box, which fills the full width, so
                    // they share coordinates with totalWidthPx.
                    updateFromX(change.position.x)
                }
            }
            .pointerInput(usableWidthPx, valueRange, step) {
                // A tap jumps straight to the tapped position, while dragging updates
                // continuously.
                detectTapGestures { offset -> updateFromX(offset.x) }
            }


        // ── Graphic Elements ───────────────────────────────────────────────
        
        // Track Draw:
        val trackDraw: DrawScope.() -> Unit = remember(fraction) {
            {
                val w = size.width
                val h = size.height
                val filledW = (w * fraction).coerceIn(0f, w)
                
                // unfilled
                drawRect(themed(Color(0xFF1F1C1A)), topLeft = Offset(filledW, 0f), size = Size(w - filledW, h))

                // With zero fill, all three filled layers are skipped.
                if (filledW > 0f) {
                    drawRect(themed(Color(0xFF5BA32A)), topLeft = Offset.Zero, size = Size(filledW, h))
                    // A 2dp lighter strip along the top and a darker one along the bottom shade
                    // the filled part.
                    drawRect(themed(Color(0xFF88E042)), topLeft = Offset.Zero, size = Size(filledW, 2.dp.toPx()))
                    drawRect(themed(Color(0xFF3B681B)), topLeft = Offset(0f, h - 2.dp.toPx()), size = Size(filledW, 2.dp.toPx()))
                }
            }
        }

        // Thumb Draw
        val thumbDraw: DrawScope.() -> Unit = remember {
            {
                val w = size.width
                val h = size.height
                // The edges are light on top and left and dark on bottom and right, so the thumb
                // looks raised.
                val b = 2.dp.toPx()
                drawRect(themed(Color(0xFF8C8680)), topLeft = Offset.Zero, size = Size(w, b))
                drawRect(themed(Color(0xFF8C8680)), topLeft = Offset.Zero, size = Size(b, h))
                drawRect(themed(Color(0xFF3E3A36)), topLeft = Offset(0f, h - b), size = Size(w, b))
                drawRect(themed(Color(0xFF3E3A36)), topLeft = Offset(w - b, 0f), size = Size(b, h))
                
                val cx = w / 2f
                // Two grip lines sit 3dp either side of centre and span the middle 44% of the
                // height.
                drawLine(themed(Color(0xFF38332F)), Offset(cx - 3.dp.toPx(), h * 0.28f), Offset(cx - 3.dp.toPx(), h * 0.72f), strokeWidth = 2.dp.toPx())
                drawLine(themed(Color(0xFF38332F)), Offset(cx + 3.dp.toPx(), h * 0.28f), Offset(cx + 3.dp.toPx(), h * 0.72f), strokeWidth = 2.dp.toPx())
            }
        }

        // Gestures Layer Box encompassing both elements
        Box(
            modifier = gestureModifier, 
            contentAlignment = Alignment.TopStart
        ) {
            // --- Render Elements on top ---
            
            // Track geometry
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight)
                    .align(Alignment.Center)
                    .background(themed(Color(0xFF141211)))
                    .border(2.dp, themed(Color(0xFF38332F)))
                    .padding(2.dp),
            ) {
                // The canvas sits inside the 2dp padding, so the fill never covers the border.
                Canvas(modifier = Modifier.fillMaxSize(), onDraw = trackDraw)
            }

            // Thumb geometry
            val targetLeftDp = with(density) { (fraction * usableWidthPx).toDp() }

            // Declared after the track, the thumb draws on top of it.
            Box(
                modifier = Modifier
                    .offset(x = targetLeftDp)
                    .size(thumbWidth, thumbHeight)
                    .align(Alignment.CenterStart)
                    .hoverable(interaction)
                    .background(if (isHovered) themed(Color(0xFF6B6661)) else themed(Color(0xFF5A544F)))
                    .border(2.dp, themed(Color(0xFF0F0E0D)))
            ) {
                Canvas(modifier = Modifier.fillMaxSize(), onDraw = thumbDraw)
            }
        }
    }
}
