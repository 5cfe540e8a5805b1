/*
 * Draws a loader's bitmap at 22 dp, using the loader's name as its content description.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.pririno.model.ModLoader

@Composable
internal fun LoaderIcon(
    bitmap: ImageBitmap?,
    loader: ModLoader,
) {
    // A null bitmap draws nothing, so the icon slot stays empty.
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = loader.name,
            modifier = Modifier.size(22.dp),
        )
    }
}
