/*
 * Shows a confirmation prompt warning that the console window will close while Minecraft keeps
 * running in the background, with a cancel button and a close button. Both buttons write false to
 * the shared showCloseWarningModal state, so whoever owns that state sees the modal as dismissed.
 * Only the close button also calls onClose. Content is an extension on BoxScope, so it can only be
 * called from inside a Box.
 */
package com.pririno.ui.console

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily

/**
 * The caller owns showCloseWarningModal; this class only ever sets it to false and never shows the
 * modal itself.
 */
internal class CloseWarningContent(
    private val onClose: () -> Unit,
    private val showCloseWarningModal: MutableState<Boolean>
) {
    @Composable
    fun BoxScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Предупреждение",
                style = MinecraftTypography.header.copy(
                    color = Color(0xFFFFAF4A),
                    fontSize = 18.sp
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Minecraft продолжит работать в фоновом режиме, но окно консоли будет закрыто. Вы уверены?",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontFamily = minecraftFontFamily
                )
            )

            Spacer(modifier = Modifier.height(20.dp))

            // After the 10dp gap, the weights 1 and 1.2 split the remaining width, for example
            // 310dp leaves 300dp, giving cancel about 136dp and close about 164dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only hides the modal; onClose is not called, so the console stays open.
                PixelButton(
                    text = "Отмена",
                    onClick = { showCloseWarningModal.value = false },
                    modifier = Modifier.weight(1f),
                    style = PixelButtonStyle.GRAY,
                    height = 40.dp,
                    fontSize = 14,
                )
                // The flag is reset before onClose is called, so the modal is already marked
                // hidden when onClose runs.
                PixelButton(
                    text = "Закрыть консоль",
                    onClick = {
                        showCloseWarningModal.value = false
                        onClose()
                    },
                    modifier = Modifier.weight(1.2f),
                    style = PixelButtonStyle.AMBER,
                    height = 40.dp,
                    fontSize = 14,
                )
            }
        }
    }
}
