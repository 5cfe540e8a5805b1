package com.pririno
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
@Composable
fun SettingsScreen(onBackToDashboard: () -> Unit, onClose: () -> Unit) { Text("Настройки-экран") }
