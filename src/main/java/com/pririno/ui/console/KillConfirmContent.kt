/*
 * Renders the body of a confirmation dialog for force-killing the running game process. The caller
 * invokes an instance as a composable lambda inside a BoxScope. The dialog's visibility lives in
 * the MutableState passed in, which the caller also holds. Both buttons set that state to false,
 * so the hosting modal hides on the next recomposition. Only the confirm button also asks
 * GameConsoleService to kill the game.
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

import com.pririno.service.GameConsoleService
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily

class KillConfirmContent(
    private val showKillConfirmModal: MutableState<Boolean>
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Принудительное завершение",
                style = MinecraftTypography.header.copy(
                    color = Color(0xFFFF5555),
                    fontSize = 18.sp
                )
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Warns that a SIGKILL may corrupt the world and lose unsaved data, because the
            // process gets no chance to save.
            Text(
                "Внимание! Принудительное завершение процесса (SIGKILL) может " +
                        "привести к повреждению мира и потере несохранённых данных. " +
                        "Вы абсолютно уверены?",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontFamily = minecraftFontFamily
                )
            )
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only hides the modal and leaves the game untouched.
                PixelButton(
                    text = "Отмена",
                    onClick = { showKillConfirmModal.value = false },
                    style = PixelButtonStyle.GRAY,
                    modifier = Modifier.weight(1f),
                    height = 40.dp,
                    fontSize = 14
                )
                // The modal is hidden first, and then the kill is requested. The weights 1.2
                // against Cancel's 1 split the row width left after the 10 dp gap about 55% to
                // 45%, so this button is slightly wider.
                PixelButton(
                    text = "Убить процесс",
                    onClick = {
                        showKillConfirmModal.value = false
                        GameConsoleService.killGame()
                    },
                    style = PixelButtonStyle.RED,
                    modifier = Modifier.weight(1.2f),
                    height = 40.dp,
                    fontSize = 14
                )
            }
        }
    }
}
