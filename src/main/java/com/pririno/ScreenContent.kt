package com.pririno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pririno.ui.screens.CatalogScreen
import com.pririno.ui.screens.HomeScreen
import com.pririno.ui.screens.InstancesScreen

@Composable
fun ScreenContent(scope: AnimatedContentScope, screen: String, onScreenChange: MutableState<String>) {
    // Names must match exactly. Whatever CatalogScreen passes to onNavigate becomes the next
    // screen name, and the back callbacks always return to "Главная".
    when (screen) {
        "Сборки" -> InstancesScreen { onScreenChange.value = "Главная" }
        "Каталог" -> CatalogScreen(
            onBackClick = { onScreenChange.value = "Главная" },
            onNavigate = { onScreenChange.value = it }
        )
        // Any other screen name falls back to the home screen
        else -> HomeScreen { onScreenChange.value = it }
    }
}
