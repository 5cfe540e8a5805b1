package com.pririno.ui.components

/**
 * Shared state for the 3D skin viewer.
 */
object Skin3DViewerState {
    /** Viewport camera yaw angle in radians. */
    var yaw: Float = -0.52f
    var pitch: Float = 0.18f

    var animation: SkinAnimation = SkinAnimation.STAND

    /**
     * Captured once, when this object is first accessed, not at application launch.
     */
    val baseStartTimeMillis = System.currentTimeMillis()
}
