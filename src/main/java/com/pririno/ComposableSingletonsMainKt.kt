package com.pririno

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Held in top-level vals, so each composable lambda is one instance reused everywhere.
 *
 * Forwards the ApplicationScope that LauncherApp needs to exit the application.
 */
internal val lambda6: @Composable (ApplicationScope) -> Unit = { it: ApplicationScope -> LauncherApp(it) }
