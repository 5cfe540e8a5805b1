/*
 * Suspending wrapper that hands mcpack inspection to McpackService for the dialogs.
 */
package com.pririno.ui.dialogs

import com.pririno.service.McpackPreview
import com.pririno.service.McpackService
import java.io.File

internal suspend fun loadMcpackPreview(file: File): McpackPreview =
	McpackService.inspectMcpack(file)
