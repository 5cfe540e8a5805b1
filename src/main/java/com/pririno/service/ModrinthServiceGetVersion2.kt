package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI

@Suppress("unused")
internal fun getVersion2(versionId: String): ModrinthVersion? {
    return try {
        val url = URI("https://api.modrinth.com/v2/version/$versionId").toURL()
        (url.openConnection() as HttpURLConnection).run {
            setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
            connectTimeout = 8000
            readTimeout = 8000
            if (responseCode !in 200..299) null
            else {
                val text = inputStream.bufferedReader().use { it.readText() }
                ModrinthService.json.decodeFromString<ModrinthVersion>(text)
            }
        }
    } catch (e: Exception) { null }
}
