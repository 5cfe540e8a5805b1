package com.pririno.ui.dialogs

import com.pririno.service.SelfUpdateService

/**
 * Suspends the caller until SelfUpdateService finishes checking for updates.
 */
suspend fun checkForUpdatesAction() {
    SelfUpdateService.checkForUpdates(false)
}
