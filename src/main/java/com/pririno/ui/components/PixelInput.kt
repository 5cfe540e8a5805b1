/*
 * Provides pixel-styled Compose input widgets: a text field that draws its own blinking block
 * caret and can show a show/hide toggle for password text, the eye icon that toggle uses, and an
 * endlessly moving progress bar. PixelTextField takes its text from the caller's value and reports
 * edits through onValueChange. It keeps the selection and the last text layout in local state, so
 * the caret can be drawn at the right place. A coroutine keyed on focus drives the blink, and the
 * reveal flag chooses both whether the text is masked and which eye vector is shown.
 */
package com.pririno.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import kotlinx.coroutines.delay

/**
 * Built on first access and then reused. It is a closed almond outline through (2,12), (12,5),
 * (22,12) and (12,19), plus a radius-3 circle around (12,12) made from two half arcs.
 */
private val SvgEyeOpenVector: ImageVector by lazy {
    ImageVector.Builder(name = "EyeOpen", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(2f, 12f); curveTo(3.8f, 7.5f, 7.2f, 5f, 12f, 5f)
            curveTo(16.8f, 5f, 20.2f, 7.5f, 22f, 12f)
            curveTo(20.2f, 16.5f, 16.8f, 19f, 12f, 19f)
            curveTo(7.2f, 19f, 3.8f, 16.5f, 2f, 12f); close()
        }
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(15f, 12f)
            arcTo(3f, 3f, 0f, true, true, 9f, 12f)
            arcTo(3f, 3f, 0f, true, true, 15f, 12f); close()
        }
        .build()
}

/**
 * Uses the same 24-unit viewport and stroke as the open vector. Here the outline is left open in
 * two pieces, the inner circle is only partly drawn, and a line from (3,3) to (21,21) crosses the
 * whole shape.
 */
private val SvgEyeOffVector: ImageVector by lazy {
    ImageVector.Builder(name = "EyeOff", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(9.9f, 5.2f); curveTo(10.6f, 5.07f, 11.3f, 5f, 12f, 5f)
            curveTo(16.8f, 5f, 20.2f, 7.5f, 22f, 12f)
            curveTo(21.3f, 13.7f, 20.3f, 15.1f, 19f, 16.2f)
        }
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(6.6f, 6.7f)
            curveTo(4.6f, 8f, 3f, 9.8f, 2f, 12f)
            curveTo(3.8f, 16.5f, 7.2f, 19f, 12f, 19f)
            curveTo(13.9f, 19f, 15.6f, 18.5f, 17.1f, 17.6f)
            moveTo(14.12f, 14.12f)
            curveTo(13.55f, 14.68f, 12.8f, 15f, 12f, 15f)
            curveTo(10.34f, 15f, 9f, 13.66f, 9f, 12f)
            curveTo(9f, 11.2f, 9.32f, 10.45f, 9.88f, 9.88f)
        }
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            moveTo(3f, 3f); lineTo(21f, 21f)
        }
        .build()
}

/**
 * Shows the open vector when visible is true and the crossed one otherwise, always at 20 dp.
 * contentDescription is null, so the icon gives accessibility services no label of its own.
 */
@Composable
fun PixelEyeIcon(
    visible: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    val imageVector = if (visible) SvgEyeOpenVector else SvgEyeOffVector
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = modifier.size(20.dp),
        tint = tint,
    )
}

/**
 * A single-line field of fixed 48 dp height. allowPasswordReveal defaults to isPassword, and the
 * toggle appears only when both are true. With isPassword true and allowPasswordReveal false, the
 * text stays masked at all times.
 */
@Composable
fun PixelTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    allowPasswordReveal: Boolean = isPassword,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Holds the layout last reported by onTextLayout. The caret reads it when drawing, and no
    // caret is drawn while it is still null.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    var cursorVisible by remember { mutableStateOf(true) }
    // Starts false, so password text is masked at first; only the toggle button flips it.
    var passwordVisible by remember { mutableStateOf(false) }
    // The field keeps its own selection, so the caret below can follow it; the text always comes
    // from value.
    var fieldValue by remember { mutableStateOf(TextFieldValue(value)) }
    val textFieldValue = fieldValue.copy(text = value)

    // Keyed on focus, so each focus change cancels the running loop at its delay and starts again.
    // While focused, the caret is shown for 530 ms and hidden for 530 ms, a 1060 ms cycle. When
    // focus is lost, the caret is hidden at once.
    LaunchedEffect(isFocused) {
        if (isFocused) {
            while (true) {
                cursorVisible = true
                delay(530)
                cursorVisible = false
                delay(530)
            }
        } else cursorVisible = false
    }

    val textStyle = TextStyle(color = if (enabled) Color.White else Color(0xFFCCCCCC), fontSize = 16.sp, fontFamily = minecraftFontFamily)
    // Password masking swaps each character for one mask character. Offsets in the stored layout
    // therefore still line up with offsets in value.
    val visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None

    // Every change, including a bare caret move, is kept in fieldValue, but the caller is told
    // only when the text differs. Moving the caret never calls onValueChange. The transparent
    // cursorBrush hides the built-in caret, leaving only the block drawn below.
    BasicTextField(
        value = textFieldValue,
        onValueChange = {
            fieldValue = it
            if (it.text != value) onValueChange(it.text)
        },
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(themed(Color(0xFF1E1C1A)))
            .border(2.dp, if (isFocused) Color(0xFFFFAF4A) else themed(Color(0xFF48423E))),
        enabled = enabled,
        textStyle = textStyle,
        singleLine = true,
        visualTransformation = visualTransformation,
        onTextLayout = { textLayoutResult = it },
        interactionSource = interactionSource,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The 44 dp end padding keeps text clear of the toggle, which uses 8 dp of end
                // padding plus its 32 dp box, 40 dp in all.
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(
                            start = 14.dp,
                            end = if (isPassword && allowPasswordReveal) 44.dp else 14.dp,
                        )
                        .drawWithContent {
                            // Drawing the content first puts the caret on top of the glyphs.
                            drawContent()
                            // Blinking block cursor drawn in place of the built-in one
                            if (isFocused && cursorVisible && enabled && textLayoutResult != null) {
                                val layout = textLayoutResult!!
                                // The stored layout can lag one pass behind value, and
                                // getCursorRect rejects an offset past the end of its text, so the
                                // selection end is clamped to the layout's text length.
                                val cursorOffset = textFieldValue.selection.end.coerceAtMost(layout.layoutInput.text.length)
                                val rect = layout.getCursorRect(cursorOffset)
                                val cursorW = 4.dp.toPx()
                                // The caret height follows the line height but never drops below
                                // 18 dp. It is centered vertically in the box rather than placed
                                // at rect.top. In the 48 dp field, an 18 dp caret starts (48 − 18)
                                // / 2 = 15 dp from the top.
                                val cursorH = rect.height.coerceAtLeast(18.dp.toPx())
                                val top = (size.height - cursorH) / 2f
                                // Clamping keeps the caret from starting left of the padded box's
                                // edge.
                                val left = rect.left.coerceAtLeast(0f)
                                drawRect(Color(0xFFFFAF4A), Offset(left, top), Size(cursorW, cursorH))
                            }
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder shows only while value is empty and sits under the inner
                    // text field in the same box.
                    if (value.isEmpty()) Text(text = placeholder, style = TextStyle(color = themed(Color(0xFF888078)), fontSize = 16.sp, fontFamily = minecraftFontFamily))
                    innerTextField()
                }
                if (isPassword && allowPasswordReveal) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd)
                            .padding(end = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The hand pointer and the click both work only while the field is
                        // enabled; when disabled, clicks do not change the reveal state.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                                .clickable(enabled = enabled) { passwordVisible = !passwordVisible },
                            contentAlignment = Alignment.Center,
                        ) {
                            PixelEyeIcon(
                                visible = passwordVisible,
                                tint = if (passwordVisible) Color(0xFFFFAF4A) else Color(0xFFAAAAAA),
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Stacks the label above a 14 dp canvas bar that repeats its sweep for as long as it stays in
 * composition.
 */
@Composable
fun PixelProgressBar(text: String = "Авторизация в Ely.by...", modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition()
    // Runs from 0 to 1 linearly over 1100 ms, then jumps back to 0.
    val progress by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart))
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(text = text, style = TextStyle(color = Color(0xFFFFAF4A), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = minecraftFontFamily))
        Spacer(Modifier.height(10.dp))
        Canvas(Modifier.fillMaxWidth().height(14.dp).background(themed(Color(0xFF12100E))).border(2.dp, themed(Color(0xFF48423E)))) {
            val w = size.width; val h = size.height
            val blockW = w * 0.32f
            // The block travels from fully left of the bar to fully right of it, but is clamped
            // inside. For w = 100, blockW = 32: progress 0 gives −32, clamped to 0; progress 0.5
            // gives 34; progress 1 gives 100, clamped to 68. The block therefore rests at each end
            // for about 24% of the cycle, roughly 267 ms.
            val x = (progress * (w + blockW) - blockW).coerceIn(0f, w - blockW)
            drawRect(themed(Color(0xFF2E7D32)), Offset(x, 0f), Size(blockW, h))
            // A second color over the top 45% of the same block draws a band across its upper
            // part.
            drawRect(themed(Color(0xFF55FF55)), Offset(x, 0f), Size(blockW, h * 0.45f))
        }
    }
}
