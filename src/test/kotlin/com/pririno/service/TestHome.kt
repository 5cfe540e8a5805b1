package com.pririno.service

import java.nio.file.Files
import javax.swing.SwingUtilities

// Points user.home at one scratch folder for the whole test JVM, before ConfigService loads.
internal object TestHome {
    init {
        if (System.getProperty("melauncher.testHome") == null) {
            val dir = Files.createTempDirectory("melauncher-test-home").toString()
            System.setProperty("user.home", dir)
            System.setProperty("melauncher.testHome", dir)
        }
    }

    fun ensure() = Unit

    // Polls on the EDT, where the services publish their state.
    fun awaitOnEdt(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            var ok = false
            SwingUtilities.invokeAndWait { ok = condition() }
            if (ok) return true
            Thread.sleep(50)
        }
        return false
    }
}
