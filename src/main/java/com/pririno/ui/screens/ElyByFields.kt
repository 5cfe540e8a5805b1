/*
 * Compose pieces for the account form: a password field bound to caller-owned states, and two 20
 * dp icon images. Each edit is written into password and authError is set to null, so an old
 * message disappears as soon as the user types again. The field is disabled while isAuthLoading
 * holds true, so its value cannot change then. The two icons differ only in how their bitmap is
 * scaled.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.pririno.ui.components.PixelTextField

/**
 * Password field of the Ely.by form; typing clears the last error.
 */
@Composable
internal fun AnimatedVisibilityScope.ElyByFields(
    password: MutableState<String>,
    authError: MutableState<String?>,
    isAuthLoading: MutableState<Boolean>
) {
    Column {
        // The 10 dp gap separates the field from whatever the caller placed above this column.
        Spacer(Modifier.height(10.dp))
        PixelTextField(
            value = password.value,
            onValueChange = {
                password.value = it
                authError.value = null
            },
            placeholder = "Пароль Ely.by",
            enabled = !isAuthLoading.value,
            isPassword = true
        )
    }
}

@Composable
internal fun SteveButtonIcon(bitmap: ImageBitmap) {
    // FilterQuality.None scales with nearest-neighbour sampling, so a small pixel-art bitmap keeps
    // hard edges at 20 dp.
    Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(20.dp), filterQuality = FilterQuality.None)
}

@Composable
internal fun ElyButtonIcon(bitmap: ImageBitmap) {
    // This icon keeps the default filter quality, so it is smoothed when scaled to 20 dp.
    Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(20.dp))
}
