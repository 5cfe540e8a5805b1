/*
 * Enumerates four launcher themes, each with a Russian display name.
 */
package com.pririno.ui.theme

/** Идентификатор темы. */
enum class LauncherThemeId(val displayName: String) {
    DEFAULT("Дефолтная"),
    WINTER("Зимняя"),
    SUMMER("Летняя"),
    HALLOWEEN("Хэллоуин"),
}
