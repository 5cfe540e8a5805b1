/*
 * Wraps onNavigate into a no-argument callback that passes one fixed route name.
 */
package com.pririno.ui.screens

fun NavigateToHome(onNavigate: (String) -> Unit): () -> Unit = {
    onNavigate("Главная")
}
