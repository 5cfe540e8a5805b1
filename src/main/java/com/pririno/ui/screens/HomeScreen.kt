/*
 * Renders the launcher's home screen and connects several singleton services through one
 * remembered copy of the config. The selected instance and account are derived from that copy by
 * id. After every change made through ConfigService, the code reloads the copy so Compose redraws.
 * A LaunchedEffect checks on the IO dispatcher whether the selected instance is installed, and
 * that answer decides between install and play. A finished download bumps a counter to rerun the
 * check. The body shows one of three states: a crash panel, a running panel, or the instance and
 * play row. Dropdown, dialogs and pickers are stacked above it in the same Box.
 */
package com.pririno.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.service.ConfigService
import com.pririno.service.GameConsoleService
import com.pririno.service.MinecraftDownloadService
import com.pririno.service.ModpackService
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import com.pririno.ui.components.AccountAvatar
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelBookIcon
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelChestIcon
import com.pririno.ui.components.PixelDownloadIcon
import com.pririno.ui.components.PixelGearIcon
import com.pririno.ui.components.PixelHomeIcon
import com.pririno.ui.components.PixelPanel
import com.pririno.ui.components.PixelPlayArrow
import com.pririno.ui.components.PixelProgressBar
import com.pririno.ui.dialogs.InstancePickerModal
import com.pririno.ui.dialogs.QuestsDialog
import com.pririno.ui.theme.MinecraftTypography
import com.pririno.ui.theme.WinterBottomScene
import com.pririno.ui.theme.themed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dashboard ("Главная"): navigation, account, selected instance and the play button. The
 * crash panel and the running panel take the place of the instance and play area.
 */
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    // ConfigService.config is not Compose state, so this copy is refreshed after each mutation.
    val config = remember { mutableStateOf(ConfigService.config) }
    // Every read below goes through this one snapshot, so all panels in a single frame agree on
    // the same config.
    val cfg = config.value
    // A null or stale selectedInstanceId yields null here, which hides the cover, shows a
    // placeholder title and disables the play button.
    val selInst = cfg.instances.firstOrNull { it.id == cfg.selectedInstanceId }
    // A null account shows "Нет аккаунта" in the header and is passed to the launch unchanged.
    val selAcc = cfg.accounts.firstOrNull { it.id == cfg.selectedAccountId }
    // This scope belongs to the composition, so coroutines started in it are cancelled when the
    // home screen leaves composition.
    val scope = rememberCoroutineScope()

    // When true, the running panel replaces the play row and the play button is disabled. The
    // state is also handed to the launch action and the crash panel.
    val isLaunching = remember { mutableStateOf(false) }
    // Shown in red above the play button; each click clears it before a new attempt.
    val launchStatus = remember { mutableStateOf<String?>(null) }
    // The value itself is never read for meaning. Incrementing it reruns the install check even
    // when the selected instance has not changed, for example after a download ends.
    val checkVersionTrigger = remember { mutableStateOf(0) }
    // Null until the check has run for the current instance.
    var installed by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on both the instance and the trigger, so a new selection or a bump restarts the effect
    // and cancels a check that is still running.
    LaunchedEffect(selInst, checkVersionTrigger.value) {
        // Reset first, so the old instance's answer is never applied to the new one while the new
        // check runs.
        installed = null
        // With no instance selected, installed stays null, which keeps the play button disabled.
        val inst = selInst ?: return@LaunchedEffect
        // The file check runs off the main thread. A false result turns the button into
        // "Установить"; a true result turns it into "Играть".
        installed = withContext(Dispatchers.IO) { MinecraftDownloadService.checkInstanceInstalled(inst) }
    }

    // Account form
    val selectedType = remember { mutableStateOf(AccountType.OFFLINE) }
    // The form state lives at screen level. closeDialog clears only the password and the error, so
    // the nickname and the chosen type survive until the next opening.
    val password = remember { mutableStateOf("") }
    val newNickname = remember { mutableStateOf("") }
    val authError = remember { mutableStateOf<String?>(null) }
    // While true, the password field is disabled and a backdrop click does not close the account
    // dialog.
    val isAuthLoading = remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation for that account; setting it back to null
    // starts the fade-out.
    val accountToDelete = remember { mutableStateOf<Account?>(null) }
    // Kept while the delete panel fades out, after accountToDelete is already null.
    val lastAccountToDelete = remember { mutableStateOf<Account?>(null) }
    // Copied on every recomposition while a deletion is pending, so the panel still has an account
    // to draw after the request is cleared.
    accountToDelete.value?.let { lastAccountToDelete.value = it }

    // Toggled by the account button; a click on the full-screen layer behind the panel also closes
    // it.
    var showAccountDropdown by remember { mutableStateOf(false) }
    var showAccountDialog by remember { mutableStateOf(false) }
    var showInstancePicker by remember { mutableStateOf(false) }
    var showQuests by remember { mutableStateOf(false) }

    // Each bitmap is loaded once per composition. A missing resource falls back to an empty 16 by
    // 16 bitmap, so the icons always receive an image.
    val steveBitmap = remember { ResourceService.loadBitmap("icons/steve.png") ?: ImageBitmap(16, 16) }
    val elyBitmap = remember { ResourceService.loadBitmap("icons/elyby.png") ?: ImageBitmap(16, 16) }

    // A finished modpack install added an instance behind this copy's back.
    val completedTitle = ModpackService.completedNotificationTitle
    // Keyed on the title, so each new non-null title reloads the copy. Clearing it with OK also
    // changes the key and triggers one more reload.
    LaunchedEffect(completedTitle) { config.value = ConfigService.config }
    // Settings (memory, Java, imported accounts) are saved while the overlay is open: take them on closing.
    LaunchedEffect(ConfigService.isSettingsOpen) { if (!ConfigService.isSettingsOpen) config.value = ConfigService.config }

    // A single source is shared by the backdrop clickables, all of which pass a null indication,
    // so their clicks draw no ripple.
    val noIndication = remember { MutableInteractionSource() }

    // In a Box, later children draw on top and receive clicks first. The overlays below are
    // therefore placed after the main column.
    Box(modifier = Modifier.fillMaxSize()) {
        // Draws only in the winter theme; the snowman sits between the two bottom panels.
        WinterBottomScene(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(170.dp))

        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // ── Navigation and account ──
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Home is already shown, so this button's onClick is empty; its amber style sets
                // it apart from the gray navigation buttons.
                PixelButton(
                    text = "Главная",
                    onClick = {},
                    style = PixelButtonStyle.AMBER,
                    height = 44.dp,
                    fontSize = 16,
                    icon = { PixelHomeIcon(size = 18.dp, color = Color(0xFF241407)) }
                )
                Spacer(Modifier.width(10.dp))
                // onNavigate receives the button label itself as the destination key.
                PixelButton(
                    text = "Каталог",
                    onClick = { onNavigate("Каталог") },
                    style = PixelButtonStyle.GRAY,
                    height = 44.dp,
                    fontSize = 16,
                    icon = { PixelBookIcon(size = 18.dp) }
                )
                Spacer(Modifier.width(10.dp))
                PixelButton(
                    text = "Сборки",
                    onClick = { onNavigate("Сборки") },
                    style = PixelButtonStyle.GRAY,
                    height = 44.dp,
                    fontSize = 16,
                    icon = { PixelChestIcon(size = 18.dp) }
                )
                // The weighted spacer takes the free width and pushes quests, settings and account
                // to the right edge.
                Spacer(Modifier.weight(1f))
                PixelButton(
                    text = "Квесты",
                    onClick = { showQuests = true },
                    style = PixelButtonStyle.GRAY,
                    height = 44.dp,
                    fontSize = 16
                )
                Spacer(Modifier.width(10.dp))
                // This panel holds only an icon, so the semantics description gives it an
                // accessible name.
                PixelPanel(
                    modifier = Modifier.size(44.dp).semantics { contentDescription = "Настройки" },
                    contentPadding = 0.dp,
                    onClick = { ConfigService.isSettingsOpen = true }
                ) {
                    PixelGearIcon(modifier = Modifier.align(Alignment.Center), size = 22.dp)
                }
                Spacer(Modifier.width(10.dp))
                // Only the height is fixed, so the panel's width follows the avatar and the name.
                PixelPanel(
                    modifier = Modifier.height(44.dp),
                    contentPadding = 6.dp,
                    onClick = { showAccountDropdown = !showAccountDropdown }
                ) {
                    Row(modifier = Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                        AccountAvatar(selAcc, 30.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = selAcc?.username ?: "Нет аккаунта",
                            style = MinecraftTypography.subHeader.copy(fontSize = 15.sp),
                            maxLines = 1
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                }
            }

            // The banner shows while ModpackService holds a completed title. OK sets the title to
            // null, which also fires the reload effect keyed on it.
            if (completedTitle != null) {
                Spacer(Modifier.height(10.dp))
                PixelPanel(modifier = Modifier.fillMaxWidth(), contentPadding = 8.dp) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Сборка «$completedTitle» установлена",
                            style = MinecraftTypography.body.copy(color = themed(Color(0xFF88E042))),
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        PixelButton(
                            text = "OK",
                            onClick = { ModpackService.completedNotificationTitle = null },
                            style = PixelButtonStyle.GRAY,
                            height = 34.dp,
                            fontSize = 14
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Takes all height left below the header rows. The content is chosen by priority: a
            // crash first, then a running or launching game, otherwise the instance and play row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // A crash is checked before the running state, so it stays visible even if
                    // isGameRunning is true. The panel receives the launch states, the trigger and
                    // the config copy.
                    GameConsoleService.hasCrashError -> PixelPanel(modifier = Modifier.fillMaxSize()) {
                        // The object built from these arguments is invoked with the panel's box
                        // scope as receiver.
                        CrashPanelContent(
                            GameConsoleService.lastErrorMessage, selInst, selAcc, scope,
                            checkVersionTrigger, launchStatus, isLaunching, config
                        ).invoke(this)
                    }
                    // isLaunching shows this panel before the game reports that it runs. The
                    // service's active instance is preferred over the current selection, which may
                    // differ.
                    GameConsoleService.isGameRunning || isLaunching.value -> RunningPanelContent(
                        isGameRunning = GameConsoleService.isGameRunning,
                        selectedInstance = GameConsoleService.activeInstance ?: selInst
                    )
                    else -> Row(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // ── Selected instance: opens the picker ──
                        PixelPanel(
                            modifier = Modifier.width(370.dp),
                            contentPadding = 10.dp,
                            onClick = { showInstancePicker = true }
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (selInst != null) {
                                    // The frame comes from QuestService for each instance, so it
                                    // changes only after the config copy is reloaded.
                                    FramedCoverImage(
                                        coverPath = selInst.iconPath,
                                        contentDescription = selInst.name,
                                        modifier = Modifier.width(140.dp),
                                        frameId = QuestService.getFrameForInstance(selInst)
                                    )
                                    Spacer(Modifier.width(12.dp))
                                }
                                Column {
                                    // There are three outcomes. The instance name shows when one
                                    // is found. "Нет сборок" shows when the list is empty. "Сборка
                                    // не выбрана" shows when instances exist but none matches the
                                    // selected id.
                                    Text(
                                        text = selInst?.name ?: if (cfg.instances.isEmpty()) "Нет сборок" else "Сборка не выбрана",
                                        style = MinecraftTypography.subHeader,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    if (selInst != null) {
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            text = "${selInst.gameVersion} • ${selInst.loader.displayName}",
                                            style = MinecraftTypography.caption
                                        )
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    // The hint points to the Сборки screen only while there are no
                                    // instances; otherwise it invites a change.
                                    Text(
                                        text = if (cfg.instances.isEmpty()) "Создайте её в «Сборки»" else "Сменить сборку",
                                        style = MinecraftTypography.caption.copy(color = Color(0xFFFFAF4A))
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.weight(1f))

                        // ── Play area ──
                        Column(modifier = Modifier.width(270.dp), horizontalAlignment = Alignment.End) {
                            // Shown only after an attempt has set a message; a successful path
                            // leaves it null.
                            launchStatus.value?.let {
                                Text(text = it, style = MinecraftTypography.caption.copy(color = Color(0xFFFF6666)))
                                Spacer(Modifier.height(8.dp))
                            }
                            // While a download runs, the play button is replaced by progress and
                            // cancel, so no second install or launch can start from here.
                            if (MinecraftDownloadService.isDownloading) {
                                PixelPanel(modifier = Modifier.fillMaxWidth(), contentPadding = 10.dp) {
                                    Column {
                                        PixelProgressBar(
                                            progress = MinecraftDownloadService.downloadProgress,
                                            statusText = MinecraftDownloadService.downloadStatusText
                                        )
                                        Spacer(Modifier.height(8.dp))
                                        // Cancelling relies on the download callback. Its failed
                                        // result arrives with isCancelledFlag set, so no error
                                        // text is shown.
                                        PixelButton(
                                            text = "Отмена",
                                            onClick = { MinecraftDownloadService.cancelDownload() },
                                            modifier = Modifier.fillMaxWidth(),
                                            style = PixelButtonStyle.RED,
                                            height = 38.dp,
                                            fontSize = 14
                                        )
                                    }
                                }
                            } else {
                                // Only a confirmed false counts as needing a download. Null,
                                // meaning the check is still running, shows "Играть", but the
                                // button stays disabled until the check ends.
                                val needsDownload = installed == false
                                PixelButton(
                                    text = if (needsDownload) "Установить" else "Играть",
                                    onClick = {
                                        val inst = selInst
                                        if (inst != null) {
                                            // Clearing the status first means a stale error never
                                            // sits next to a new attempt.
                                            launchStatus.value = null
                                            if (needsDownload) {
                                                // The files come first; the launch follows only a
                                                // complete download.
                                                MinecraftDownloadService.startInstanceDownload(inst) { success ->
                                                    checkVersionTrigger.value++
                                                    if (success) {
                                                        // The launch uses the instance and account captured
                                                        // when the button was clicked, even if the selection
                                                        // changed during the download.
                                                        launchGameAction(inst, selAcc, scope, launchStatus, isLaunching, config)
                                                    } else if (!MinecraftDownloadService.isCancelledFlag) {
                                                        // An error is shown only when the download failed
                                                        // without a cancel; a user cancel leaves the status
                                                        // empty.
                                                        launchStatus.value = "Не удалось скачать файлы Minecraft ${inst.gameVersion}"
                                                    }
                                                }
                                            } else {
                                                // An installed instance skips the download and
                                                // launches straight away.
                                                launchGameAction(inst, selAcc, scope, launchStatus, isLaunching, config)
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    style = PixelButtonStyle.AMBER,
                                    height = 64.dp,
                                    enabled = selInst != null && installed != null && !isLaunching.value,
                                    fontSize = 24,
                                    icon = {
                                        if (needsDownload) PixelDownloadIcon(size = 24.dp, color = Color(0xFF241407))
                                        else PixelPlayArrow(size = 22.dp)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── Account dropdown ──
        if (showAccountDropdown) {
            // A transparent full-screen layer: any click outside the panel closes the dropdown.
            Box(
                modifier = Modifier.fillMaxSize().clickable(noIndication, null) { showAccountDropdown = false }
            ) {
                // The 66 dp top padding is the column's 16 dp padding plus the 44 dp header row
                // plus a 6 dp gap, which places the panel just under the account button. The empty
                // clickable absorbs clicks so they do not reach the closing layer.
                PixelPanel(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 66.dp, end = 16.dp)
                        .width(300.dp)
                        .clickable(remember { MutableInteractionSource() }, null) {}
                ) {
                    // Selecting an account saves it through ConfigService and reloads the copy but
                    // leaves the dropdown open. Adding an account closes the dropdown and opens
                    // the account dialog instead.
                    AccountDropdownPopupContent(
                        accounts = cfg.accounts,
                        onAddNewAccount = {
                            showAccountDropdown = false
                            showAccountDialog = true
                        },
                        selectedAccountId = cfg.selectedAccountId ?: "",
                        onSelectAccount = {
                            ConfigService.selectAccount(it.id)
                            config.value = ConfigService.config
                        }
                    ).invoke(this)
                }
            }
        }

        // ── Account dialog ──
        if (showAccountDialog) {
            // closeDialog is shared by the backdrop and the dialog's own dismiss, so both paths
            // reset the password and error the same way.
            val closeDialog = {
                showAccountDialog = false
                password.value = ""
                authError.value = null
            }
            // The dimmed backdrop closes the dialog on click, but only while isAuthLoading is
            // false.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xD90D0C0B).themed())
                    .clickable(noIndication, null) { if (!isAuthLoading.value) closeDialog() },
                contentAlignment = Alignment.Center
            ) {
                // Scrolling keeps the 480 dp-wide panel reachable when the window is shorter than
                // its content.
                Box(modifier = Modifier.padding(vertical = 16.dp).verticalScroll(rememberScrollState())) {
                    // The empty clickable absorbs clicks on the panel, so only clicks outside it
                    // reach the closing backdrop.
                    PixelPanel(
                        modifier = Modifier.width(480.dp).clickable(remember { MutableInteractionSource() }, null) {},
                        contentPadding = 24.dp
                    ) {
                        // Select and add write through ConfigService and then reload the copy.
                        // Delete only sets accountToDelete, and its confirmation is drawn above
                        // this dialog because it comes later in the Box.
                        AccountDialogPanelContent(
                            accounts = cfg.accounts,
                            selectedAccountId = cfg.selectedAccountId,
                            onSelect = {
                                ConfigService.selectAccount(it.id)
                                config.value = ConfigService.config
                            },
                            onDeleteRequest = { accountToDelete.value = it },
                            selectedType = selectedType,
                            password = password,
                            authError = authError,
                            steveBitmap = steveBitmap,
                            elyBitmap = elyBitmap,
                            newNickname = newNickname,
                            isAuthLoading = isAuthLoading,
                            onDismiss = closeDialog,
                            coroutineScope = scope,
                            onAdd = {
                                ConfigService.addAccount(it)
                                config.value = ConfigService.config
                            }
                        ).invoke(this)
                    }
                }
            }
        }

        // ── Delete account confirmation ──
        AnimatedVisibility(
            visible = accountToDelete.value != null,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(120))
        ) {
            // Reads the remembered copy, because accountToDelete is already null during the 120 ms
            // fade-out.
            val acc = lastAccountToDelete.value
            if (acc != null) {
                // A click on the backdrop cancels the deletion by clearing accountToDelete, which
                // starts the fade-out.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xD90D0C0B).themed())
                        .clickable(noIndication, null) { accountToDelete.value = null },
                    contentAlignment = Alignment.Center
                ) {
                    // The panel receives the request state and the config copy, so it can clear
                    // the request and refresh the list after deleting.
                    DeleteAccountPanel(acc, accountToDelete, config)
                }
            }
        }

        // The selection callback only reloads the copy, so it picks up the new instance only if
        // the choice was already written to ConfigService.
        if (showInstancePicker) {
            InstancePickerModal(
                selectedInstanceId = cfg.selectedInstanceId,
                onSelectInstance = { config.value = ConfigService.config },
                onClose = { showInstancePicker = false }
            )
        }

        // The dialog receives the selected instance id, which may be null when nothing is
        // selected.
        if (showQuests) {
            QuestsDialog(
                instanceId = cfg.selectedInstanceId,
                onDismiss = {
                    showQuests = false
                    // Equipping a frame changed the instances.
                    config.value = ConfigService.config
                }
            )
        }
    }
}
