/*
 * Draws small pixel-art icons and a themed pixel-style button in Compose. The Canvas icons fill
 * rectangles on a fixed logical grid that is scaled to the requested size. The vector icons are
 * built once, on first use, from stroked 24x24 paths and are tinted when shown. PixelButton
 * chooses a seven-color palette from its style and from ThemeManager's current theme, then picks a
 * body color from the enabled, pressed and hovered states of one shared interaction source. It
 * draws a notched border, the body, bevels and an optional winter snow cap behind its padded icon
 * and label.
 */
package com.pririno.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.ui.theme.LauncherThemeId
import com.pririno.ui.theme.ThemeManager
import com.pririno.ui.theme.drawSnowCap
import com.pririno.ui.theme.minecraftFontFamily

/**
 * Builds a right-pointing triangle from 7 vertical bars that narrow evenly toward the tip, drawn
 * in the given color.
 */
@Composable
fun PixelPlayArrow(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFF241407)) {
    Canvas(modifier.size(size)) {
        // The parameter named size is a Dp and shadows the DrawScope's pixel size, so the canvas
        // dimensions must be read through this.size.
        val w = this.size.width
        val h = this.size.height
        // The number of bars: more bars give a smoother slope, fewer give a blockier arrow.
        val n = 7
        val colWidth = w / n
        for (col in 0 until n) {
            val fraction = col.toFloat() / n
            // Each bar is trimmed by 0.44 times the height times its fraction, from the top and
            // from the bottom. Bar 0 spans 0 to h. Bar 6 has fraction 6/7 ≈ 0.857, so it runs from
            // about 0.377h to 0.623h.
            val top = h * (fraction * 0.44f)
            val bottom = h * (1f - fraction * 0.44f)
            // The extra 0.5px of width makes each bar overlap the next one slightly, so no
            // hairline gap shows between neighboring columns.
            drawRect(color, Offset(col * colWidth, top), Size(colWidth + 0.5f, bottom - top))
        }
    }
}

/**
 * Draws a download arrow above a tray on a 16x16 cell grid. The local helper r takes a position
 * and a size in cells and scales them to pixels.
 */
@Composable
fun PixelDownloadIcon(modifier: Modifier = Modifier, size: Dp = 18.dp, color: Color = Color.White) {
    Canvas(modifier.size(size)) {
        val w = this.size.width; val h = this.size.height
        val px = w / 16f; val py = h / 16f
        fun r(nx: Int, ny: Int, nw: Int, nh: Int) {
            // The 0.2px added to each side makes touching rectangles overlap, so no seams appear
            // where they meet after scaling.
            drawRect(color, Offset(nx * px, ny * py), Size(nw * px + 0.2f, nh * py + 0.2f))
        }
        // Draws the shaft first, then the arrow head narrowing from 8 to 4 to 2 cells over rows 7
        // to 12, then the tray floor on rows 13–14 with side walls on rows 10–12.
        r(6, 1, 4, 6); r(4, 7, 8, 2); r(6, 9, 4, 2); r(7, 11, 2, 2)
        r(2, 13, 12, 2); r(2, 10, 2, 3); r(12, 10, 2, 3)
    }
}

/**
 * Draws a trash can on a 16x16 cell grid and cuts two vertical slots out of its body.
 */
@Composable
fun PixelTrashIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color.White) {
    // The icon draws in its own offscreen layer, so the cleared slots show what lies beneath it.
    Canvas(modifier.size(size).graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        val w = this.size.width; val h = this.size.height
        val px = w / 16f; val py = h / 16f
        fun r(nx: Int, ny: Int, nw: Int, nh: Int) {
            drawRect(color, Offset(nx * px, ny * py), Size(nw * px + 0.2f, nh * py + 0.2f))
        }
        // Draws the handle, the lid, the body and then the base. The body must be filled before
        // the clears below run, because they can only remove pixels that are already drawn.
        r(6, 1, 4, 2); r(2, 3, 12, 2); r(3, 5, 10, 8); r(4, 13, 8, 2)
        // With BlendMode.Clear the source color and alpha do not matter: each pixel in the
        // 2x5-cell rectangle is reset to transparent.
        drawRect(Color.Black.copy(alpha = 0f), Offset(5*px, 7*py), Size(2*px, 5*py), blendMode = BlendMode.Clear)
        drawRect(Color.Black.copy(alpha = 0f), Offset(9*px, 7*py), Size(2*px, 5*py), blendMode = BlendMode.Clear)
    }
}

/** Settings gear icon, 24x24 viewport */
private val svgGearVector: ImageVector by lazy {
    // The lazy delegate builds the gear vector once, on first access, and reuses it for every
    // PixelGearIcon.
    val gp = PathBuilder().apply {
        // One arc cannot start and end at the same point, so the radius-3 hub circle centered at
        // (12,12) is made from two half-circle arcs, from x=15 to x=9 and back.
        moveTo(15f, 12f); arcTo(3f, 3f, 0f, isMoreThanHalf = true, isPositiveArc = true, 9f, 12f); arcTo(3f, 3f, 0f, isMoreThanHalf = true, isPositiveArc = true, 15f, 12f)
        close()
        // Traces the outer gear outline as one closed path. Each tooth uses 2-unit arcs for its
        // tip and 1.65-unit arcs for the curves between teeth.
        moveTo(19.4f, 15f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 19.73f, 16.82f)
        lineTo(19.79f, 16.88f)
        arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.96f, 19.71f)
        lineTo(16.9f, 19.65f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 15.08f, 19.32f)
        arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 14.08f, 20.83f)
        lineTo(14.08f, 21f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10.08f, 21f)
        lineTo(10.08f, 20.91f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 9f, 19.4f)
        arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 7.18f, 19.73f)
        lineTo(7.12f, 19.79f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 4.29f, 16.96f)
        lineTo(4.35f, 16.9f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 4.68f, 15.08f)
        arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3.17f, 14.08f)
        lineTo(3f, 14.08f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 3f, 10.08f)
        lineTo(3.09f, 10.08f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 4.6f, 9f)
        arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 4.27f, 7.18f)
        lineTo(4.21f, 7.12f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 7.04f, 4.29f)
        lineTo(7.1f, 4.35f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 8.92f, 4.68f)
        horizontalLineTo(9f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 10f, 3.17f)
        verticalLineTo(3f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 14f, 3f)
        verticalLineTo(3.09f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 15f, 4.6f)
        arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 16.82f, 4.27f)
        lineTo(16.88f, 4.21f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.71f, 7.04f)
        lineTo(19.65f, 7.1f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 19.32f, 8.92f)
        verticalLineTo(9f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 20.83f, 10f)
        horizontalLineTo(21f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 21f, 14f)
        horizontalLineTo(20.91f); arcTo(1.65f, 1.65f, 0f, isMoreThanHalf = false, isPositiveArc = false, 19.4f, 15f)
        close()
    }.nodes
    // The path is stroked only, with no fill, at width 2 in viewport units. Its white stroke is
    // replaced by the tint that Icon applies.
    ImageVector.Builder(name = "SvgGear", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(
            pathData = gp, stroke = SolidColor(Color.White), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        ).build()
}

/** Home icon, 24x24 viewport */
private val svgHomeVector: ImageVector by lazy {
    // Traces the house as one closed outline: the roof peak at (12,3), walls down to y=20 with
    // 1-unit rounded corners, and a door notch cut up into the bottom edge.
    val gp = PathBuilder().apply {
        moveTo(3f, 10f); lineTo(12f, 3f); lineTo(21f, 10f); verticalLineTo(20f)
        arcTo(1f, 1f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20f, 21f)
        // The door runs from (15,21) up to y=14, across to x=9, and back down to y=21.
        horizontalLineTo(15f); verticalLineTo(14f); horizontalLineTo(9f)
        verticalLineTo(21f); horizontalLineTo(4f)
        arcTo(1f, 1f, 0f, isMoreThanHalf = false, isPositiveArc = true, 3f, 20f)
        close()
    }.nodes
    // The positional arguments are the name, the default width and height, and the viewport width
    // and height, matching the named form used for the gear.
    ImageVector.Builder("SvgHome", 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = gp, stroke = SolidColor(Color.White), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round).build()
}

/** Chest/Box icon, 24x24 viewport */
private val svgBoxVector: ImageVector by lazy {
    // The box is a closed hexagon with 2-unit rounded corners, plus two open strokes for the top
    // edges and the front spine that meet at (12,12).
    val gp = PathBuilder().apply {
        // Outer hexagon
        moveTo(21f, 8f)
        arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 20f, 6.27f)
        lineTo(13f, 2.27f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 11f, 2.27f)
        lineTo(4f, 6.27f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3f, 8f)
        verticalLineTo(16f)
        arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 4f, 17.73f)
        lineTo(11f, 21.73f); arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 13f, 21.73f)
        lineTo(20f, 17.73f)
        arcTo(2f, 2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 21f, 16f)
        close()
        // Top face lines
        moveTo(3.27f, 6.96f); lineTo(12f, 12.01f); lineTo(20.73f, 6.96f)
        // Vertical line from the bottom up to the center
        moveTo(12f, 22.08f); verticalLineTo(12f)
    }.nodes
    ImageVector.Builder("SvgBox", 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = gp, stroke = SolidColor(Color.White), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round).build()
}

/** Books icon, 24x24 viewport */
private val svgBookVector: ImageVector by lazy {
    // Two closed book shapes mirror each other about x=12 and share the spine from y=7 to y=21.
    // Mirroring the shape needs the opposite arc direction on each side.
    val gp = PathBuilder().apply {
        // Left book
        moveTo(2f, 3f)
        horizontalLineTo(8f)
        arcTo(4f, 4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12f, 7f)
        verticalLineTo(21f)
        arcTo(3f, 3f, 0f, isMoreThanHalf = false, isPositiveArc = false, 9f, 18f)
        horizontalLineTo(2f)
        close()
        // Right book
        moveTo(22f, 3f)
        horizontalLineTo(16f)
        arcTo(4f, 4f, 0f, isMoreThanHalf = false, isPositiveArc = false, 12f, 7f)
        verticalLineTo(21f)
        arcTo(3f, 3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15f, 18f)
        horizontalLineTo(22f)
        close()
    }.nodes
    ImageVector.Builder("SvgBook", 24.dp, 24.dp, 24f, 24f)
        .addPath(pathData = gp, stroke = SolidColor(Color.White), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round).build()
}

/**
 * These vector icons pass a null content description, so accessibility services treat them as
 * decoration. The tint overrides the vector's own white stroke.
 */
@Composable
fun PixelGearIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFFECECEC)) {
    Icon(imageVector = svgGearVector, contentDescription = null, modifier = modifier.size(size), tint = color)
}

@Composable
fun PixelHomeIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFFECECEC)) {
    Icon(imageVector = svgHomeVector, contentDescription = null, modifier = modifier.size(size), tint = color)
}

/**
 * Layers has no artwork of its own and shows the chest vector with the same size and color.
 */
@Composable
fun PixelLayersIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFFECECEC)) {
    // Drawn with the chest icon
    PixelChestIcon(modifier, size, color)
}

@Composable
fun PixelChestIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFFECECEC)) {
    Icon(imageVector = svgBoxVector, contentDescription = null, modifier = modifier.size(size), tint = color)
}

@Composable
fun PixelBookIcon(modifier: Modifier = Modifier, size: Dp = 16.dp, color: Color = Color(0xFFECECEC)) {
    Icon(imageVector = svgBookVector, contentDescription = null, modifier = modifier.size(size), tint = color)
}

/**
 * Draws a heart on a 14x14 cell grid with the same overlapping-rectangle helper as the other
 * Canvas icons.
 */
@Composable
fun PixelHeartIcon(modifier: Modifier = Modifier, size: Dp = 14.dp, color: Color = Color(0xFFE24C4C)) {
    Canvas(modifier.size(size)) {
        val w = this.size.width; val h = this.size.height
        val px = w / 14f; val py = h / 14f
        fun r(nx: Int, ny: Int, nw: Int, nh: Int) {
            drawRect(color, Offset(nx * px, ny * py), Size(nw * px + 0.2f, nh * py + 0.2f))
        }
        // Draws the two 4-cell lobes, then rows that narrow from 12 to 10 to 6 to 2 cells wide
        // down to the point at row 12.
        r(2, 2, 4, 3); r(8, 2, 4, 3)
        r(1, 5, 12, 3); r(2, 8, 10, 2); r(4, 10, 6, 2); r(6, 12, 2, 1)
    }
}

/** Winter palette for all button styles */
private fun winterButtonColors(style: PixelButtonStyle) = when (style) {
    // Every PixelButtonColors here takes seven colors. Winter gives each style its own palette.
    PixelButtonStyle.AMBER -> PixelButtonColors(Color(0xFFE5A922), Color(0xFFF5BC36), Color(0xFFC99018), Color(0xFFFFE17D), Color(0xFF91640A), Color(0xFF332104), Color(0xFF241504))
    PixelButtonStyle.GREEN -> PixelButtonColors(Color(0xFF1B7FE8), Color(0xFF2E93FC), Color(0xFF1468C2), Color(0xFF82CAFF), Color(0xFF0C488A), Color(0xFF062040), Color(0xFFFFFFFF))
    PixelButtonStyle.BLUE -> PixelButtonColors(Color(0xFF3949D6), Color(0xFF4C5DEB), Color(0xFF2B38B3), Color(0xFF91A0FF), Color(0xFF1A247D), Color(0xFF0B1040), Color(0xFFFFFFFF))
    PixelButtonStyle.GRAY -> PixelButtonColors(Color(0xFF2E4D73), Color(0xFF3C6291), Color(0xFF243E5E), Color(0xFF7CB0E8), Color(0xFF162942), Color(0xFF0A1424), Color(0xFFFFFFFF))
    PixelButtonStyle.DARK_GRAY -> PixelButtonColors(Color(0xFF172840), Color(0xFF213859), Color(0xFF111F33), Color(0xFF3D6291), Color(0xFF0A1220), Color(0xFF050A12), Color(0xFFFFFFFF))
    PixelButtonStyle.RED -> PixelButtonColors(Color(0xFFB81D38), Color(0xFFD12845), Color(0xFF96152B), Color(0xFFFF7088), Color(0xFF6B0C1C), Color(0xFF33050D), Color(0xFFFFFFFF))
    PixelButtonStyle.LIME -> PixelButtonColors(Color(0xFF12B8D4), Color(0xFF24CEEB), Color(0xFF0D9AB3), Color(0xFF9CF5FF), Color(0xFF086C7D), Color(0xFF043038), Color(0xFFFFFFFF))
}

/** Summer palette for all button styles */
private fun summerButtonColors(style: PixelButtonStyle) = when (style) {
    PixelButtonStyle.AMBER -> PixelButtonColors(Color(0xFFF59E0B), Color(0xFFFFB224), Color(0xFFD98806), Color(0xFFFFDE7A), Color(0xFF9A5D04), Color(0xFF361F02), Color(0xFF241404))
    // In the summer palette GREEN and LIME share one palette, so those two styles look the same in
    // this theme.
    PixelButtonStyle.GREEN, PixelButtonStyle.LIME -> PixelButtonColors(Color(0xFF4DB827), Color(0xFF5ECF34), Color(0xFF3E991E), Color(0xFFA2FA6E), Color(0xFF246110), Color(0xFF102E06), Color(0xFFFFFFFF))
    PixelButtonStyle.BLUE -> PixelButtonColors(Color(0xFF1693B5), Color(0xFF22AAD0), Color(0xFF117A96), Color(0xFF7CE3FF), Color(0xFF0A4D61), Color(0xFF062530), Color(0xFFFFFFFF))
    PixelButtonStyle.GRAY -> PixelButtonColors(Color(0xFF566349), Color(0xFF687859), Color(0xFF46523B), Color(0xFF96A885), Color(0xFF2F3827), Color(0xFF161C12), Color(0xFFFFFFFF))
    PixelButtonStyle.DARK_GRAY -> PixelButtonColors(Color(0xFF293022), Color(0xFF36402D), Color(0xFF20261A), Color(0xFF4F5C42), Color(0xFF141810), Color(0xFF0B0E09), Color(0xFFFFFFFF))
    PixelButtonStyle.RED -> PixelButtonColors(Color(0xFFD43728), Color(0xFFE84636), Color(0xFFB32B1E), Color(0xFFFF7E70), Color(0xFF78180F), Color(0xFF360A06), Color(0xFFFFFFFF))
}

/** Halloween palette for all button styles */
private fun halloweenButtonColors(style: PixelButtonStyle) = when (style) {
    // In the Halloween palette AMBER and GREEN share the orange palette. LIME is given a separate
    // purple palette.
    PixelButtonStyle.AMBER, PixelButtonStyle.GREEN -> PixelButtonColors(Color(0xFFE06412), Color(0xFFF27622), Color(0xFFC2520A), Color(0xFFFFAC59), Color(0xFF873405), Color(0xFF361302), Color(0xFFFFFFFF))
    PixelButtonStyle.BLUE -> PixelButtonColors(Color(0xFF6B2EC7), Color(0xFF7E3EE0), Color(0xFF5722A8), Color(0xFFB185FF), Color(0xFF381275), Color(0xFF1A0738), Color(0xFFFFFFFF))
    PixelButtonStyle.GRAY -> PixelButtonColors(Color(0xFF4A3859), Color(0xFF5D4770), Color(0xFF3B2C47), Color(0xFF8A6FA1), Color(0xFF271C30), Color(0xFF130D18), Color(0xFFFFFFFF))
    PixelButtonStyle.DARK_GRAY -> PixelButtonColors(Color(0xFF261C30), Color(0xFF342742), Color(0xFF1D1526), Color(0xFF523E66), Color(0xFF120C18), Color(0xFF09060D), Color(0xFFFFFFFF))
    PixelButtonStyle.RED -> PixelButtonColors(Color(0xFFC71E3A), Color(0xFFDE2B49), Color(0xFFA6162E), Color(0xFFFF6E86), Color(0xFF700B1C), Color(0xFF33040C), Color(0xFFFFFFFF))
    PixelButtonStyle.LIME -> PixelButtonColors(Color(0xFF8A2BE2), Color(0xFF9D40F5), Color(0xFF711EC2), Color(0xFFC88AFF), Color(0xFF4B1087), Color(0xFF220640), Color(0xFFFFFFFF))
}

/**
 * Draws a clickable button with pixel-style bevels. Passing enabled = false grays it out, removes
 * the bevels and the snow, disables clicks and shows the default pointer.
 */
@Composable
fun PixelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PixelButtonStyle = PixelButtonStyle.AMBER,
    height: Dp = 48.dp,
    enabled: Boolean = true,
    fontSize: Int = 18,
    horizontalPadding: Dp = 16.dp,
    icon: @Composable (() -> Unit)? = null, // Optional icon
) {
    // The interaction source is remembered so that it lasts across recompositions. The same
    // instance goes to clickable and to both state collectors, so hover and press reflect pointer
    // events on this button only.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // This is the palette for the DEFAULT theme. It is computed on every recomposition, even when
    // a seasonal theme overrides it. GREEN and LIME have identical values here.
    val defaultColors = when (style) {
        PixelButtonStyle.AMBER -> PixelButtonColors(Color(0xFFE58826), Color(0xFFF29633), Color(0xFFD47A1F), Color(0xFFFFAF4A), Color(0xFF9E5310), Color(0xFF2E1705), Color(0xFF241407))
        PixelButtonStyle.GREEN -> PixelButtonColors(Color(0xFF5CA32E), Color(0xFF6BBA35), Color(0xFF4A8824), Color(0xFF98E656), Color(0xFF285412), Color(0xFF112607), Color(0xFFFFFFFF))
        PixelButtonStyle.BLUE -> PixelButtonColors(Color(0xFF1858BA), Color(0xFF2368D1), Color(0xFF154EA5), Color(0xFF4A91F8), Color(0xFF0D3678), Color(0xFF081E44), Color(0xFFFFFFFF))
        PixelButtonStyle.GRAY -> PixelButtonColors(Color(0xFF62605D), Color(0xFF73716D), Color(0xFF504E4B), Color(0xFF9E9C98), Color(0xFF383634), Color(0xFF181716), Color(0xFFFFFFFF))
        PixelButtonStyle.DARK_GRAY -> PixelButtonColors(Color(0xFF2A2A2A), Color(0xFF383838), Color(0xFF222222), Color(0xFF4C4C4C), Color(0xFF181818), Color(0xFF0F0F0F), Color(0xFFFFFFFF))
        PixelButtonStyle.RED -> PixelButtonColors(Color(0xFFB3261E), Color(0xFFC73027), Color(0xFF961F18), Color(0xFFE55850), Color(0xFF6E120D), Color(0xFF330906), Color(0xFFFFFFFF))
        PixelButtonStyle.LIME -> PixelButtonColors(Color(0xFF5CA32E), Color(0xFF6BBA35), Color(0xFF4A8824), Color(0xFF98E656), Color(0xFF285412), Color(0xFF112607), Color(0xFFFFFFFF))
    }

    // The current theme picks the palette table. The same style can therefore show quite different
    // colors from one theme to another.
    val colors = when (ThemeManager.currentThemeId) {
        LauncherThemeId.WINTER -> winterButtonColors(style)
        LauncherThemeId.SUMMER -> summerButtonColors(style)
        LauncherThemeId.HALLOWEEN -> halloweenButtonColors(style)
        LauncherThemeId.DEFAULT -> defaultColors
    }

    // Checks run in order: disabled wins over pressed, and pressed wins over hovered. A disabled
    // button uses a fixed per-theme gray and never shows hover or press colors.
    val currentBody = when {
        !enabled -> when (ThemeManager.currentThemeId) {
            LauncherThemeId.WINTER -> Color(0xFF23344A)
            LauncherThemeId.SUMMER -> Color(0xFF323A2B)
            LauncherThemeId.HALLOWEEN -> Color(0xFF2E223B)
            LauncherThemeId.DEFAULT -> Color(0xFF383838)
        }
        isPressed -> colors.press
        isHovered -> colors.hover
        else -> colors.body
    }

    // When pressed, the top and left edges take the dark bevel color, so every edge turns dark and
    // the button looks sunken.
    val topLight = if (enabled && !isPressed) colors.bevelLight else colors.bevelDark
    val bottomDark = colors.bevelDark

    // Modifier order matters here. The height and clickable come before padding, so the whole
    // button height is the click target. drawWithCache sees the full bounds, and padding only
    // insets the content.
    val buttonModifier = modifier
        .height(height)
        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
        .drawWithCache {
            // Every size is converted from dp to pixels. step is the size of the square notch cut
            // at each corner.
            val w = size.width
            val h = size.height
            val step = 4.dp.toPx()
            val borderW = 2.5.dp.toPx()
            val bevelTopW = 2.5.dp.toPx()
            // A 50dp height threshold picks thicker bottom and right bevels and enables snow. At
            // the default 48dp, all bevels are 2.5dp and no snow is drawn. At 56dp, the bottom
            // bevel is 4.5dp and the right bevel 3.5dp.
            val bevelBottomW = if (height >= 50.dp) 4.5.dp.toPx() else 2.5.dp.toPx()
            val bevelRightW = if (height >= 50.dp) 3.5.dp.toPx() else 2.5.dp.toPx()
            val snowUnit = 2.5.dp.toPx()
            val hasSnow = height >= 50.dp

            // Builds the outer outline: the full rectangle with a step-by-step square bite removed
            // at each corner, traced clockwise from (step, 0).
            val borderPath = Path().apply {
                moveTo(step, 0f)
                lineTo(w - step, 0f); lineTo(w - step, step); lineTo(w, step)
                lineTo(w, h - step); lineTo(w - step, h - step); lineTo(w - step, h)
                lineTo(step, h); lineTo(step, h - step); lineTo(0f, h - step)
                lineTo(0f, step); lineTo(step, step); close()
            }
            // Builds the same notched shape inset by borderW on each straight edge, with the notch
            // corners still at step. Filling it over borderPath leaves a border ring borderW
            // thick.
            val innerPath = Path().apply {
                moveTo(step, borderW)
                lineTo(w - step, borderW); lineTo(w - step, step)
                lineTo(w - borderW, step); lineTo(w - borderW, h - step)
                lineTo(w - step, h - step); lineTo(w - step, h - borderW)
                lineTo(step, h - borderW); lineTo(step, h - step)
                lineTo(borderW, h - step); lineTo(borderW, step)
                lineTo(step, step); close()
            }
            // Drawing order sets what is on top: the border first, then the body over it, then the
            // bevels, and the snow cap last.
            onDrawBehind {
                drawPath(borderPath, colors.border, style = Fill)
                drawPath(innerPath, currentBody, style = Fill)
                if (enabled) {
                    // The top bevel and the left bevel both use topLight and span from step to the
                    // opposite step, so they stop short of the corner notches.
                    drawRect(topLight, Offset(step, borderW), Size(w - step * 2, bevelTopW))
                    drawRect(topLight, Offset(borderW, step), Size(bevelTopW, h - step * 2))
                    // The bottom and right bevels sit just inside the border, offset by their own
                    // thickness from the far edges.
                    drawRect(bottomDark, Offset(step, h - borderW - bevelBottomW), Size(w - step * 2, bevelBottomW))
                    drawRect(bottomDark, Offset(w - borderW - bevelRightW, step), Size(bevelRightW, h - step * 2))
                }
                // Winter snow cap on top
                if (ThemeManager.isWinter() && enabled && hasSnow) {
                    // The snow cap gets the same horizontal span as the top bevel, starting at x =
                    // step with width w − 2·step.
                    drawSnowCap(step, borderW, w - step * 2, snowUnit, w.toInt())
                }
            }
        }
        .padding(horizontal = horizontalPadding)

    // The Box centers the content inside the padded area. The Row is moved 1dp down while pressed,
    // so the label sinks together with the bevels.
    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier.offset(y = if (isPressed) 1.dp else 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                icon()
                // The gap between the icon and the label follows the horizontal padding. At the
                // default 16dp padding the gap is 10dp, and below 12dp padding it is 6dp.
                Spacer(modifier = Modifier.width(if (horizontalPadding < 12.dp) 6.dp else 10.dp))
            }
            // A disabled button draws its label in a fixed gray instead of the palette's text
            // color. The font size is a plain Int that is converted to sp.
            Text(
                text = text,
                style = TextStyle(
                    color = if (enabled) colors.text else Color(0xFF7A7A7A),
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = minecraftFontFamily
                )
            )
        }
    }
}
