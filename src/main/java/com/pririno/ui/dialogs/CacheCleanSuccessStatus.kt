/*
 * Sets the status text shown after the cache is cleaned without errors.
 */
package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

fun cacheCleanSuccessStatus(cacheCleanStatus: MutableState<String?>) {
    cacheCleanStatus.value = "Кэш успешно очищен"
}
