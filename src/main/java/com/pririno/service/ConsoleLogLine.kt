/*
 * Immutable record of one console output line, with its severity and timestamp text.
 */
package com.pririno.service

data class ConsoleLogLine(
    val id: Long,
    val text: String,
    val level: ConsoleLogLevel,
    val timestamp: String
)
