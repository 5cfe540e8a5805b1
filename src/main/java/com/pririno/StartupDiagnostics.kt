package com.pririno

/**
 * Startup timing: each finished phase prints the time since the JVM started.
 */
object StartupDiagnostics {
    private val startedAt = java.lang.management.ManagementFactory.getRuntimeMXBean().startTime

    fun finishPhase(label: String) {
        println("[startup] $label: ${System.currentTimeMillis() - startedAt} мс")
    }
}
