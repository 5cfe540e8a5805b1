package com.pririno

import java.awt.Taskbar
import java.awt.Window
import javax.imageio.ImageIO

/**
 * Sets a window's title-bar icon and, where the platform supports it, the taskbar/dock icon.
 */
object MainWindowIconHelper {
    fun applyWindowAndTaskbarIcon(window: Window, iconPath: String) {
        // iconPath is a classpath resource path with a leading "/"; a missing resource leaves the
        // current icon in place.
        val image = MainWindowIconHelper::class.java.getResourceAsStream(iconPath)
            ?.use { ImageIO.read(it) } ?: return
        window.setIconImage(image)
        if (Taskbar.isTaskbarSupported()) {
            val taskbar = Taskbar.getTaskbar()
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.iconImage = image
            }
        }
    }
}
