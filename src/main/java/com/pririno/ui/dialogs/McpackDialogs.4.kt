package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState
import com.pririno.service.McpackPreview
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Accessors for the remembered state of the mcpack import and export dialogs.

private var MutableState<Boolean>.isDragHover: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.errorText: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<McpackPreview?>.preview: McpackPreview?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.fileName: String
    get() = value
    set(value) { this.value = value }

private var MutableState<File?>.targetDir: File?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.statusText: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isError: Boolean
    get() = value
    set(value) { this.value = value }

// Checks the extension of the chosen file, then reads its preview off the main thread.
private fun loadMcpackFile(
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    preview: MutableState<McpackPreview?>,
    file: File
) {
    // The match ignores case, so "Pack.MCPACK" passes; any other extension returns here without
    // touching the preview.
    if (!file.extension.equals("mcpack", true)) {
        errorText.value = "Нужен файл .mcpack"
        return
    }

    // Clears an earlier error first, so a message from a rejected file does not linger during
    // loading.
    errorText.value = null
    scope.launch {
        // The file is read on the IO dispatcher, and state is written only after withContext
        // returns to the scope's context.
        val newPreview = withContext(Dispatchers.IO) {
            loadMcpackPreview(file)
        }
        // A preview without a manifest is rejected and the earlier preview stays shown, so only a
        // readable pack replaces it.
        if (newPreview.manifest == null) {
            errorText.value = "Неверный формат .mcpack"
        } else {
            preview.value = newPreview
        }
    }
}
