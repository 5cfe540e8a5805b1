/*
 * Downloads Java for one installation's major version, then increments a counter that prompts
 * observers to reload.
 */
package com.pririno.ui.dialogs

import androidx.compose.runtime.MutableState

import com.pririno.service.JavaInstallation
import com.pririno.service.JavaService

suspend fun downloadJavaAction(
    install: JavaInstallation,
    refreshJavaTrigger: MutableState<Int>
) {
    JavaService.downloadJava(install.majorVersion)
    // Skipped if the download throws, so no refresh follows a failure.
    refreshJavaTrigger.value = refreshJavaTrigger.value + 1
}
