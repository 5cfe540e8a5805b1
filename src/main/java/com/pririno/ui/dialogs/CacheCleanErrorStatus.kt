package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

/**
 * Called on the Main dispatcher after any exception during cache cleanup, or when a file was not
 * deleted.
 */
fun cacheCleanErrorStatus(cacheCleanStatus: MutableState<String?>) {
    cacheCleanStatus.value = "Ошибка очистки"
}
