package com.pririno.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.theme.MinecraftTypography

/**
 * First page of the wizard: install folder, install mode and shortcuts.
 */
@Composable
fun ConfigStep(
    installPath: String,
    forAllUsers: Boolean,
    createDesktopShortcut: Boolean,
    createStartMenuShortcut: Boolean,
    onInstallPathChange: (String) -> Unit,
    onForAllUsersChange: (Boolean) -> Unit,
    onDesktopShortcutChange: (Boolean) -> Unit,
    onStartMenuShortcutChange: (Boolean) -> Unit,
    onInstallClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "Установка MeLauncher", style = MinecraftTypography.header)
            Text(text = "Выберите папку установки и параметры.", style = MinecraftTypography.caption)
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "Папка установки", style = MinecraftTypography.body)
            PixelTextField(
                value = installPath,
                onValueChange = onInstallPathChange,
                placeholder = "Путь к папке"
            )
            Spacer(modifier = Modifier.height(6.dp))
            InstallerCheckboxItem(
                text = "Установить для всех пользователей",
                checked = forAllUsers,
                onCheckedChange = onForAllUsersChange
            )
            InstallerCheckboxItem(
                text = "Создать ярлык на рабочем столе",
                checked = createDesktopShortcut,
                onCheckedChange = onDesktopShortcutChange
            )
            InstallerCheckboxItem(
                text = if (InstallationManager.isWindows()) "Добавить в меню «Пуск»" else "Добавить в меню приложений",
                checked = createStartMenuShortcut,
                onCheckedChange = onStartMenuShortcutChange
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            PixelButton(
                text = "Установить",
                onClick = onInstallClick,
                style = PixelButtonStyle.GREEN,
                height = 44.dp,
                fontSize = 16
            )
        }
    }
}
