package com.pririno.ui.screens

import androidx.compose.runtime.MutableState
import com.pririno.model.Account
import com.pririno.service.ElyAuthResult
import com.pririno.service.ElyByAuthService

/**
 * Signs in to Ely.by with the form's login and password. On success the account goes to onAdd and
 * the form is cleared; otherwise the error is shown. The loading state always ends here.
 */
suspend fun authenticateElyBy(
    onAdd: (Account) -> Unit,
    newNickname: MutableState<String>,
    password: MutableState<String>,
    isAuthLoading: MutableState<Boolean>,
    authError: MutableState<String?>
) {
    try {
        when (val result = ElyByAuthService.authenticate(newNickname.value, password.value)) {
            is ElyAuthResult.Success -> {
                onAdd(result.account)
                newNickname.value = ""
                password.value = ""
                authError.value = null
            }
            is ElyAuthResult.Error -> authError.value = result.message
        }
    } finally {
        isAuthLoading.value = false
    }
}
