/*
 * Mutable holder for one quad face: which limb it belongs to, whether it is an overlay, depth
 * values, screen corner coordinates, size, source and destination rectangles, and an optional
 * shading filter.
 */
package com.pririno.ui.components

import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.Rect

/** Internal rendering class representing a single quad face to be drawn. */
internal class RenderFace {
    var limbId: Int = 0
    var isOverlay: Boolean = false
    var depth: Float = 0f
    var sortDepth: Float = 0f
    var s00x: Float = 0f
    var s00y: Float = 0f
    var s10x: Float = 0f
    var s10y: Float = 0f
    var s01x: Float = 0f
    var s01y: Float = 0f
    var w: Float = 0f
    var h: Float = 0f
    var srcRect: Rect = Rect.makeWH(0f, 0f)
    var dstRect: Rect = Rect.makeWH(0f, 0f)
    var shadeFilter: ColorFilter? = null
}
