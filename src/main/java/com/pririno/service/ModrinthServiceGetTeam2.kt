package com.pririno.service

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.builtins.ListSerializer

@Suppress("unused")
internal fun getTeam2(teamId: String): List<ModrinthTeamMember> {
    return try {
        val url = URI("https://api.modrinth.com/v2/team/$teamId/members").toURL()
        (url.openConnection() as HttpURLConnection).run {
            setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
            connectTimeout = 8000
            readTimeout = 8000
            // A non-2xx status and any exception both give an empty list, so an empty team can't
            // be told apart from a failure.
            if (responseCode !in 200..299) emptyList()
            else {
                val text = inputStream.bufferedReader().use { it.readText() }
                // The body is decoded as a JSON array, so a list serializer is passed explicitly.
                ModrinthService.json.decodeFromString(ListSerializer(ModrinthTeamMember.serializer()), text)
            }
        }
    } catch (e: Exception) { emptyList() }
}
