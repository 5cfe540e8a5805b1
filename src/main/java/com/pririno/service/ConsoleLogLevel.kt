/*
 * Severity tags for console lines, declared in the order INFO, WARN, ERROR.
 */
package com.pririno.service

enum class ConsoleLogLevel { INFO, WARN, ERROR }
