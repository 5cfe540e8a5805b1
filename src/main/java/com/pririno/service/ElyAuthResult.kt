/*
 * Sealed authentication outcome: an account with an optional skin file, or an error message.
 */
package com.pririno.service

import com.pririno.model.Account
import java.io.File

sealed class ElyAuthResult {
    data class Success(val account: Account, val skinFile: File?) : ElyAuthResult()
    data class Error(val message: String) : ElyAuthResult()
}
