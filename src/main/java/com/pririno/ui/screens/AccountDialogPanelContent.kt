/*
 * Renders the account-management panel of a dialog. It shows the saved accounts, each of which can
 * be selected or deleted, and below them a form for adding an offline or Ely.by profile. The class
 * keeps no state of its own; it reads and writes MutableState holders supplied by the caller, so
 * the chosen type, nickname, password, error and loading flag are shared with the caller and with
 * authenticateElyBy. Offline accounts are built and passed to onAdd at once. Ely.by logins are
 * launched in the given coroutine scope, and authenticateElyBy receives the same holders to report
 * progress and errors.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.ui.components.AccountAvatar
import com.pririno.ui.components.ElyByLogo
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelProgressBar
import com.pririno.ui.components.PixelTextField
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * selectedAccountId is compared with each Account.id to mark one row; a null id or one that
 * matches no account leaves every row unmarked. The MutableState parameters are written from click
 * and text handlers, so the caller must pass the same holders on every recomposition for typed
 * input to persist.
 */
class AccountDialogPanelContent(
    private val accounts: List<Account>,
    private val selectedAccountId: String?,
    private val onSelect: (Account) -> Unit,
    private val onDeleteRequest: (Account) -> Unit,
    private val selectedType: MutableState<AccountType>,
    private val password: MutableState<String>,
    private val authError: MutableState<String?>,
    private val steveBitmap: ImageBitmap,
    private val elyBitmap: ImageBitmap,
    private val newNickname: MutableState<String>,
    private val isAuthLoading: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onAdd: (Account) -> Unit
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Управление аккаунтами", style = MinecraftTypography.header)
            Spacer(Modifier.height(14.dp))
            
            // An empty list draws no rows, so only the header and the add form remain.
            accounts.forEach { acc -> 
                val isSelected = acc.id == selectedAccountId
                val isEly = acc.type == AccountType.ELY_BY
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pointerHoverIcon(PointerIcon.Hand)
                        .background(if (isSelected) themed(Color(0xFF2E2926)) else Color.Transparent)
                        .clickable { onSelect(acc) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AccountAvatar(acc, 28.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(text = acc.username, style = MinecraftTypography.subHeader)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Only ELY_BY gets the Ely.by label and logo; any other type is
                                // labelled as offline.
                                Text(text = if (isEly) "Ely.by" else "Офлайн", style = MinecraftTypography.caption)
                                if (isEly) {
                                    Spacer(Modifier.width(5.dp))
                                    ElyByLogo(size = 13.dp)
                                }
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The check mark appears only on the selected row, before the delete icon.
                        if (isSelected) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFFFFAF4A)
                            )
                            Spacer(Modifier.width(12.dp))
                        }
                        // The delete icon has its own clickable and only reports the request
                        // through onDeleteRequest; removing the account from the list is up to the
                        // caller.
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Удалить",
                            modifier = Modifier
                                .size(22.dp)
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable { onDeleteRequest(acc) },
                            tint = Color(0xFFE052D2)
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text(text = "Добавить новый профиль:", style = MinecraftTypography.subHeader)
            Spacer(Modifier.height(8.dp))
            
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // These flags read selectedType.value, so switching the type recomposes the
                // buttons with the new styles.
                val isOfflineSelected = selectedType.value == AccountType.OFFLINE
                val isElySelected = selectedType.value == AccountType.ELY_BY
                
                // Choosing Offline also clears the password, so an Ely.by password is not kept
                // once the user leaves that mode. Choosing Ely.by clears only the error, so the
                // nickname typed so far stays.
                PixelButton(
                    text = "Офлайн",
                    onClick = { 
                        selectedType.value = AccountType.OFFLINE
                        password.value = ""
                        authError.value = null
                    },
                    modifier = Modifier.weight(1f),
                    style = if (isOfflineSelected) PixelButtonStyle.GRAY else PixelButtonStyle.DARK_GRAY,
                    height = 42.dp,
                    fontSize = 15,
                    icon = { SteveButtonIcon(steveBitmap) }
                )
                Spacer(Modifier.width(10.dp))
                PixelButton(
                    text = "Ely.by",
                    onClick = {
                        selectedType.value = AccountType.ELY_BY
                        authError.value = null
                    },
                    modifier = Modifier.weight(1f),
                    style = if (isElySelected) PixelButtonStyle.GREEN else PixelButtonStyle.DARK_GRAY,
                    height = 42.dp,
                    fontSize = 15,
                    icon = { ElyButtonIcon(elyBitmap) }
                )
            }
            Spacer(Modifier.height(14.dp))
            
            // The same newNickname field serves both modes; only its placeholder changes with the
            // type.
            val labelStr = if (selectedType.value == AccountType.ELY_BY) "Email / Никнейм Ely.by" else "Никнейм"
            PixelTextField(
                value = newNickname.value,
                onValueChange = { 
                    newNickname.value = it
                    authError.value = null 
                },
                placeholder = labelStr,
                enabled = !isAuthLoading.value
            )
            
            // The password fields expand in over 160 ms when Ely.by is chosen and collapse over
            // 120 ms when it is not. While hidden they keep whatever is in the password holder.
            AnimatedVisibility(
                visible = selectedType.value == AccountType.ELY_BY,
                enter = expandVertically(animationSpec = tween(160)) + 
                        fadeIn(animationSpec = tween(160)),
                exit = shrinkVertically(animationSpec = tween(120)) + 
                        fadeOut(animationSpec = tween(120))
            ) {
                ElyByFields(
                    password = password,
                    authError = authError,
                    isAuthLoading = isAuthLoading
                )
            }
            
            // The loading bar takes precedence, so an error is shown only when no login is in
            // progress.
            if (isAuthLoading.value) {
                Spacer(Modifier.height(16.dp))
                PixelProgressBar(text = "Авторизация в Ely.by...")
            } else if (authError.value != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = authError.value!!,
                    style = TextStyle(
                        color = Color(0xFFFF5555),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = minecraftFontFamily
                    )
                )
            }
            
            Spacer(Modifier.height(20.dp))
            
            // Ely.by accounts need a password as well as a login
            val canAdd = if (selectedType.value == AccountType.ELY_BY) {
                // For example, Ely.by with nickname "steve" and a blank password gives false.
                // Offline with a nickname of only spaces also gives false, because isNotBlank
                // rejects whitespace.
                newNickname.value.isNotBlank() && password.value.isNotBlank()
            } else {
                newNickname.value.isNotBlank()
            }
            
            Row(
                modifier = Modifier.fillMaxWidth(), 
                verticalAlignment = Alignment.CenterVertically, 
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Closing is disabled during a login, so the dialog cannot be dismissed while
                // authenticateElyBy is still running.
                PixelButton(
                    text = "Закрыть", 
                    onClick = onDismiss,
                    style = PixelButtonStyle.GRAY,
                    height = 42.dp,
                    enabled = !isAuthLoading.value,
                    fontSize = 15
                )
                Spacer(Modifier.width(10.dp))
                
                PixelButton(
                    text = if (isAuthLoading.value) "Вход..." else "Добавить аккаунт", 
                    onClick = {
                        if (canAdd && !isAuthLoading.value) {
                            if (selectedType.value == AccountType.ELY_BY) {
                                // The flag is set before launching, which immediately disables the
                                // button and shows "Вход...", so a second tap cannot start another
                                // login. Resetting the flag and reporting failures is left to
                                // authenticateElyBy, which gets the same holders.
                                isAuthLoading.value = true
                                authError.value = null
                                coroutineScope.launch {
                                    authenticateElyBy(
                                        onAdd = { acc -> onAdd(acc) },
                                        newNickname = newNickname,
                                        password = password,
                                        isAuthLoading = isAuthLoading,
                                        authError = authError
                                    )
                                }
                            } else {
                                // The nickname is trimmed, so "  Steve " is stored as "Steve".
                                // Each add draws two fresh random UUIDs, so adding the same name
                                // twice creates two separate accounts.
                                onAdd(Account(UUID.randomUUID().toString(), newNickname.value.trim(), AccountType.OFFLINE, UUID.randomUUID().toString()))
                                // The form is reset after an offline add, but onDismiss is not
                                // called, so the dialog stays open for another profile.
                                newNickname.value = ""
                                password.value = ""
                                authError.value = null
                            }
                        }
                    },
                    style = if (canAdd) PixelButtonStyle.BLUE else PixelButtonStyle.DARK_GRAY,
                    height = 42.dp,
                    enabled = canAdd && !isAuthLoading.value,
                    fontSize = 15
                )
            }
        }
    }
}
