package com.pririno.util

object AppInfo {
    /**
     * A const val is inlined at compile time, so callers keep the old value until they are
     * rebuilt.
     */
    const val VERSION = "1.2.5"

    // Основной URL манифеста обновлений
    const val UPDATE_MANIFEST_URL = "https://updates.example/version.json"

    // Резервный манифест на VDS
    const val VDS_MANIFEST_URL = "http://203.0.113.10:8080/version.json"

    // Запасной вариант (GitHub Releases)
    const val FALLBACK_MANIFEST_URL =
        "https://github.com/example-user/example-app/releases/latest/download/version.json"

    // Запасная ссылка на скачивание самого лончера
    const val DEFAULT_JAR_DOWNLOAD_URL = "https://updates.example/downloads/app.jar"
}
