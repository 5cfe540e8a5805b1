package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI

@Suppress("unused")
internal fun getProject2(idOrSlug: String): ModrinthProject? {
    return try {
        val url = URI("https://api.modrinth.com/v2/project/$idOrSlug").toURL()
        (url.openConnection() as HttpURLConnection).run {
            setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
            // Timeouts are in milliseconds, so 8000 means 8 seconds. They only take effect if set
            // before responseCode opens the connection.
            connectTimeout = 8000
            readTimeout = 8000
            // Reading responseCode opens the connection, so the header and timeouts must be set
            // first. Any non-2xx status yields null.
            if (responseCode !in 200..299) null
            else {
                val text = inputStream.bufferedReader().use { it.readText() }
                ModrinthService.json.decodeFromString<ModrinthProject>(text)
            }
        }
    } catch (e: Exception) { null }
}
