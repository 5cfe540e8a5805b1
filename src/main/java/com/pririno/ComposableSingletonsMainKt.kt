package com.pririno

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * Held in top-level vals, so each composable lambda is one instance reused everywhere.
 */
internal val lambda1: @Composable (AnimatedVisibilityScope) -> Unit = { it: AnimatedVisibilityScope -> ComposableSingletonsMainKt1(it) }
internal val lambda2: @Composable (AnimatedVisibilityScope) -> Unit = { it: AnimatedVisibilityScope -> ComposableSingletonsMainKt2(it) }
internal val lambda3: @Composable (AnimatedVisibilityScope) -> Unit = { it: AnimatedVisibilityScope -> ComposableSingletonsMainKt3(it) }
internal val lambda4: @Composable () -> Unit = {
    ComposableSingletonsMainKt4()
}
internal val lambda5: @Composable () -> Unit = {
    ComposableSingletonsMainKt5()
}
/**
 * Forwards the ApplicationScope that ComposableSingletonsMainKt6 needs to exit the application.
 */
internal val lambda6: @Composable (ApplicationScope) -> Unit = { it: ApplicationScope -> ComposableSingletonsMainKt6(it) }
