package com.pririno.service

/**
 * Posts a line from a background job (tagged with its source, e.g. the instance name) to the game console's log.
 */
object LogService {
    fun post(line: String, source: String) {
        GameConsoleService.appendLog("[$source] $line", ConsoleLogLevel.INFO)
    }
}
