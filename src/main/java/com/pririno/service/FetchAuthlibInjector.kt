package com.pririno.service

import java.io.File

suspend fun fetchAuthlibInjector(): File? {
    // A file over 50,000 bytes counts as complete and skips the download.
    if (MinecraftDownloadService.authlibInjectorFile.exists() && MinecraftDownloadService.authlibInjectorFile.length() > 50_000) {
        return MinecraftDownloadService.authlibInjectorFile
    }
    val url =
        "https://github.com/yushijinhun/authlib-injector/releases/download/v1.2.8/authlib-injector-1.2.8.jar"
    try {
        MinecraftDownloadService.downloadFile(url, MinecraftDownloadService.authlibInjectorFile)
        if (MinecraftDownloadService.authlibInjectorFile.exists() && MinecraftDownloadService.authlibInjectorFile.length() > 50_000) {
            return MinecraftDownloadService.authlibInjectorFile
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // If the fetch fails, any file over 1,000 bytes is still returned; otherwise null.
    return if (MinecraftDownloadService.authlibInjectorFile.exists() && MinecraftDownloadService.authlibInjectorFile.length() > 1_000) MinecraftDownloadService.authlibInjectorFile else null
}
