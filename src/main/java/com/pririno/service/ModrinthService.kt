/*
 * Talks to the Modrinth v2 HTTP API to search projects, read project, team and version metadata,
 * pick a version that fits an instance's game version and loader, and install or remove the files
 * in the instance directory. An install enters through installProject, installSpecificVersion or
 * installProjectPreferringInstalled and always reaches internalInstallVersion. That method first
 * recurses through required dependencies via installDependencies, then downloads the primary file
 * with retries, may add the kffProjectId project for Forge and NeoForge jars, and finally rewrites
 * the installed record. The per-instance modrinth_installed.json record is the shared state: each
 * install and removal rereads it and writes it back whole. A MutableSet of visited project ids
 * travels through the recursion, so a project already in the set is not installed again in the
 * same run.
 */
package com.pririno.service

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pririno.model.Instance
import com.pririno.model.ModLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Apart from installingProjects, nothing mutable is kept in memory. Every record lookup goes back
 * to the JSON file on disk.
 */
object ModrinthService {

    /**
     * ignoreUnknownKeys lets API responses carry fields the models do not declare.
     * coerceInputValues turns nulls for non-null fields that have defaults into those defaults.
     * prettyPrint only changes the record file written by saveInstalledProjects.
     */
    internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; prettyPrint = true }

    /**
     * The coroutine methods build their URLs from this. The Blocking variants write the same host
     * and path out in full.
     */
    private const val BASE_URL = "https://api.modrinth.com/v2"

    // ── Installation tracking ─────────────────────────────────────────────────
    val installingProjects: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    // Matches "forge" / "neoforge" as a separate token inside a file name
    private val forgeTokenRegex = Regex("(^|[-_+])forge([-_+.]|$)")
    /**
     * Both regexes run on lowercased names. Because a separator or the string start must come
     * before the token, forgeTokenRegex cannot match inside "neoforge". For example,
     * "abc-neoforge-1.2.jar" matches only neoforgeTokenRegex, while "abc-forge-1.2.jar" matches
     * only forgeTokenRegex.
     */
    private val neoforgeTokenRegex = Regex("(^|[-_+])neoforge([-_+.]|$)")

    /**
     * There is one JSON list of InstalledEntry per instance, at
     * <instancesDir>/<instance.id>/modrinth_installed.json.
     */
    private fun getInstalledRecordFile(instance: Instance): File =
        File(ConfigService.instancesDir, "${instance.id}/modrinth_installed.json")

    // Resolves a file name inside the given directory; null if it would point elsewhere
    private fun resolveInside(dir: File, name: String): File? {
        // canonicalFile collapses "..", so a name like "../x.jar" lands outside base and yields
        // null. A name of "" or "." resolves to base itself, and the candidate != base test
        // rejects it.
        val base = dir.canonicalFile
        val candidate = File(base, name).canonicalFile
        return if (candidate != base && candidate.toPath().startsWith(base.toPath())) candidate else null
    }

    /**
     * The result is keyed by projectId, and a repeated projectId in the file keeps the last entry.
     * A missing file or any read or parse error gives an empty map, so a damaged record reads as
     * "nothing installed".
     */
    fun getInstalledProjects(instance: Instance): Map<String, InstalledEntry> {
        val file = getInstalledRecordFile(instance)
        if (!file.exists()) return emptyMap()
        return try {
            val list = json.decodeFromString<List<InstalledEntry>>(file.readText())
            list.associateBy { it.projectId }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Replaces the whole file with the given list. Callers must therefore pass every entry they
     * want kept. Write errors are swallowed, so callers cannot tell whether the save happened.
     */
    internal fun saveInstalledProjects(instance: Instance, entries: List<InstalledEntry>) {
        val file = getInstalledRecordFile(instance)
        try {
            file.writeText(json.encodeToString(entries))
        } catch (_: Exception) {}
    }

    /**
     * Returns null for a non-200 status, a network error or a body that fails to decode. Paging is
     * left to the caller through offset and limit.
     */
    suspend fun search(
        query: String = "",
        projectType: String = "mod",
        gameVersion: String? = null,
        loader: String? = null,
        offset: Int = 0,
        limit: Int = 20
    ): ModrinthSearchResult? = withContext(Dispatchers.IO) {
        try {
            // Build facets
            val facetsList = mutableListOf<String>()
            // Each facet is its own inner array. For "mod", "1.20.1" and "FABRIC" the result is
            // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]].
            facetsList.add("""["project_type:$projectType"]""")
            if (!gameVersion.isNullOrBlank()) {
                facetsList.add("""["versions:$gameVersion"]""")
            }
            // The loader becomes a category facet only for mods. It is left out when the string is
            // exactly "VANILLA", and is otherwise lowercased.
            if (projectType == "mod" && !loader.isNullOrBlank() && loader != "VANILLA") {
                facetsList.add("""["categories:${loader.lowercase()}"]""")
            }
            val facets = "[" + facetsList.joinToString(",") + "]"

            // URLEncoder does form encoding, so spaces become "+". The facets JSON goes through
            // the same encoding in the next line.
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val url = "$BASE_URL/search?query=$encodedQuery&limit=$limit&offset=$offset&facets=${URLEncoder.encode(facets, "UTF-8")}"

            // Prints the full request URL to standard output on every search.
            println("Modrinth search: $url")

            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")

            // Any status other than 200, including other 2xx codes, gives null without reading the
            // body.
            if (conn.responseCode != 200) return@withContext null
            val body = conn.inputStream.bufferedReader().readText()
            json.decodeFromString<ModrinthSearchResult>(body)
        } catch (e: Exception) {
            null
        }
    }

    // ── Project ───────────────────────────────────────────────────────────

    suspend fun getProject(idOrSlug: String): ModrinthProject? = withContext(Dispatchers.IO) {
        try {
            // idOrSlug goes into the path as given, without encoding. Any non-200 status or
            // exception gives null.
            val url = "$BASE_URL/project/$idOrSlug"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 10000
            conn.requestMethod = "GET"; conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
            if (conn.responseCode != 200) return@withContext null
            json.decodeFromString<ModrinthProject>(conn.inputStream.bufferedReader().readText())
        } catch (e: Exception) { null }
    }

    /**
     * Blocking twin of getProject. It runs on the caller's thread, accepts any 2xx status, uses
     * 8-second timeouts and closes the reader through use.
     */
    @Suppress("unused")
    internal fun getProjectBlocking(idOrSlug: String): ModrinthProject? {
        return try {
            val url = URI("https://api.modrinth.com/v2/project/$idOrSlug").toURL()
            (url.openConnection() as HttpURLConnection).run {
                setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                connectTimeout = 8000
                readTimeout = 8000
                // run returns this if-expression, so a non-2xx status makes the whole method
                // return null.
                if (responseCode !in 200..299) null
                else {
                    val text = inputStream.bufferedReader().use { it.readText() }
                    json.decodeFromString<ModrinthProject>(text)
                }
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns null on any failure, whereas getTeamBlocking returns an empty list.
     */
    suspend fun getTeam(teamId: String): List<ModrinthTeamMember>? = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/team/$teamId/members"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 10000
            conn.requestMethod = "GET"; conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
            if (conn.responseCode != 200) return@withContext null
            json.decodeFromString<List<ModrinthTeamMember>>(conn.inputStream.bufferedReader().readText())
        } catch (e: Exception) { null }
    }

    @Suppress("unused")
    internal fun getTeamBlocking(teamId: String): List<ModrinthTeamMember> {
        return try {
            val url = URI("https://api.modrinth.com/v2/team/$teamId/members").toURL()
            (url.openConnection() as HttpURLConnection).run {
                setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                connectTimeout = 8000
                readTimeout = 8000
                if (responseCode !in 200..299) emptyList()
                else {
                    val text = inputStream.bufferedReader().use { it.readText() }
                    json.decodeFromString(ListSerializer(ModrinthTeamMember.serializer()), text)
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Kept as a plain alias; it makes exactly the same request as getProject.
     */
    suspend fun getProjectDetails(projectId: String): ModrinthProject? = getProject(projectId)

    /**
     * Makes two requests: the project, then its team id. The result is null if either request
     * fails or if the project has no team.
     */
    suspend fun getProjectTeam(projectId: String): List<ModrinthTeamMember>? =
        getProject(projectId)?.team?.let { getTeam(it) }

    // ── Version selection ───────────────────────────────────────────────────

    /**
     * True when the version is a Forge-only jar, judged by a "forge" token in the primary file name
     * or by a Forge loader tag without a NeoForge one.
     */
    private fun isForgeOnlyJar(v: ModrinthVersion): Boolean {
        // The file flagged primary decides, otherwise the first file. With no files the name is
        // "", and only the loader tags count. For example, "x-forge-1.0.jar" tagged ["neoforge"]
        // is Forge-only by name. A neutral file name tagged ["forge","neoforge"] is not.
        val primary = v.files.find { it.primary } ?: v.files.firstOrNull()
        val fnameLower = primary?.filename?.lowercase() ?: ""
        if (forgeTokenRegex.containsMatchIn(fnameLower) && !neoforgeTokenRegex.containsMatchIn(fnameLower)) {
            return true
        }
        return v.loaders.any { it.equals("forge", ignoreCase = true) } &&
            !v.loaders.any { it.equals("neoforge", ignoreCase = true) }
    }

    /**
     * Filters Modrinth version list by the requested loader (mods).
     */
    internal fun filterVersionsForLoader(versions: List<ModrinthVersion>, loader: String?): List<ModrinthVersion> {
        // A null or blank loader returns the input list itself, unfiltered.
        if (loader.isNullOrBlank()) return versions
        val l = loader.lowercase()
        // Versions with an empty loaders list count as loader-agnostic and pass for any loader.
        val matchingLoader = versions.filter { v ->
            v.loaders.isEmpty() || v.loaders.any { it.equals(l, ignoreCase = true) }
        }
        // NeoForge: drop Forge-only jars.
        if (l == "neoforge") {
            // sortedBy is stable, so the remaining versions keep the order the API returned.
            // Callers that take firstOrNull rely on that order.
            return matchingLoader.filterNot { isForgeOnlyJar(it) }.sortedBy { isForgeOnlyJar(it) }
        }
        // Forge: drop versions whose primary file is a NeoForge jar.
        if (l == "forge") {
            return matchingLoader.filter { v ->
                val fname = (v.files.find { it.primary } ?: v.files.firstOrNull())?.filename?.lowercase() ?: ""
                // This is a plain substring test, not the token regex. Any file name containing
                // "neoforge" is dropped, such as "mod-neoforge-1.0.jar". A version tagged with
                // both loaders but with a neutral file name stays.
                !fname.contains("neoforge")
            }
        }
        // Other loaders, such as "fabric", get only the tag filter above.
        return matchingLoader
    }

    /**
     * Steps, in order: the version recorded in installed, then a server query, then one fallback
     * query, then the Kotlin loader filter, then the first remaining element. Any exception gives
     * null.
     */
    suspend fun getCompatibleVersion(
        projectId: String,
        gameVersion: String?,
        loader: String?,
        installed: Map<String, InstalledEntry> = emptyMap()
    ): ModrinthVersion? = withContext(Dispatchers.IO) {
        try {
            // If the project is already installed, prefer the EXACT same version
            val entry = installed[projectId]
            if (entry != null) {
                // The recorded version comes back without any game-version or loader check. If
                // fetching it fails, the search below runs instead.
                getVersion(entry.versionId)?.let { return@withContext it }
            }

            // For mods, request without a loader and filter in Kotlin.
            val isMod = loader != null && loader != "VANILLA"
            val requestLoader = if (isMod) null else loader?.lowercase()

            var urlStr = "$BASE_URL/project/$projectId/version"
            val params = mutableListOf<String>()
            // These parameters take JSON arrays, URL-encoded. For example, ["1.20.1"] becomes
            // %5B%221.20.1%22%5D.
            if (!gameVersion.isNullOrBlank()) params.add("game_versions=${URLEncoder.encode("[\"$gameVersion\"]", "UTF-8")}")
            if (!requestLoader.isNullOrBlank()) params.add("loaders=${URLEncoder.encode("[\"$requestLoader\"]", "UTF-8")}")
            if (params.isNotEmpty()) urlStr += "?" + params.joinToString("&")

            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 10000
            conn.requestMethod = "GET"; conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
            var versions: List<ModrinthVersion>
            if (conn.responseCode == 200) {
                versions = json.decodeFromString(conn.inputStream.bufferedReader().readText())
            } else {
                // If the first request returns anything but 200, the method retries once with only
                // the game-version filter. A non-200 status there gives null.
                val fallbackParams = mutableListOf<String>()
                if (!gameVersion.isNullOrBlank()) fallbackParams.add("game_versions=${URLEncoder.encode("[\"$gameVersion\"]", "UTF-8")}")
                var fallbackUrl = "$BASE_URL/project/$projectId/version"
                if (fallbackParams.isNotEmpty()) fallbackUrl += "?" + fallbackParams.joinToString("&")
                val fallbackConn = URL(fallbackUrl).openConnection() as HttpURLConnection
                fallbackConn.connectTimeout = 10000; fallbackConn.readTimeout = 10000
                fallbackConn.requestMethod = "GET"; fallbackConn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
                if (fallbackConn.responseCode != 200) return@withContext null
                versions = json.decodeFromString(fallbackConn.inputStream.bufferedReader().readText())
            }
            versions = filterVersionsForLoader(versions, loader)
            // An empty list after filtering gives null.
            versions.firstOrNull()
        } catch (e: Exception) { null }
    }

    /**
     * @param loader Filters versions by loader; null or blank keeps all versions.
     */
    suspend fun getCompatibleVersions(projectId: String, gameVersion: String?, loader: String?): List<ModrinthVersion> =
        withContext(Dispatchers.IO) {
            // Unlike getCompatibleVersion, this returns every match and has no fallback request.
            // "No matching version" and "request failed" both come back as an empty list.
            try {
                // Always get all matching versions; filter by loader in Kotlin.
                val urlStr = buildString {
                    append("$BASE_URL/project/$projectId/version")
                    val params = mutableListOf<String>()
                    if (!gameVersion.isNullOrBlank()) params.add("game_versions=${URLEncoder.encode("[\"$gameVersion\"]", "UTF-8")}")
                    // append returns the same StringBuilder, and joinTo writes the parameters into
                    // this. The result reads ".../version?game_versions=%5B%221.20.1%22%5D".
                    if (params.isNotEmpty()) append("?").also { params.joinTo(this, "&") }
                }
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 10000
                conn.requestMethod = "GET"; conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
                val versions: List<ModrinthVersion> = if (conn.responseCode == 200) {
                    json.decodeFromString(conn.inputStream.bufferedReader().readText())
                } else {
                    emptyList()
                }
                filterVersionsForLoader(versions, loader)
            } catch (e: Exception) { emptyList() }
        }

    /**
     * Costs one extra getProject request. If that fails, isMod is false and no loader filter is
     * applied.
     */
    suspend fun getCompatibleVersions(projectId: String, instance: Instance): List<ModrinthVersion> {
        // Only mods are filtered by the instance's loader
        val isMod = getProject(projectId)?.project_type == "mod"
        // The enum name is lowercased, so ModLoader.NEOFORGE becomes "neoforge". That matches the
        // strings filterVersionsForLoader treats specially.
        val loader = if (isMod && instance.loader != ModLoader.VANILLA) instance.loader.name.lowercase() else null
        return getCompatibleVersions(projectId, instance.gameVersion, loader)
    }

    /**
     * getCompatibleVersion uses this for the recorded version, and installDependencies uses it for
     * a pinned version. Returns null on any non-200 status or error.
     */
    suspend fun getVersion(versionId: String): ModrinthVersion? = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/version/$versionId"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 10000
            conn.requestMethod = "GET"; conn.setRequestProperty("User-Agent", "EL-Launcher/1.0")
            if (conn.responseCode != 200) return@withContext null
            json.decodeFromString<ModrinthVersion>(conn.inputStream.bufferedReader().readText())
        } catch (e: Exception) { null }
    }

    /**
     * Blocking twin of getVersion, with the same differences as the other Blocking methods: any
     * 2xx status is accepted and the timeouts are 8 seconds.
     */
    @Suppress("unused")
    internal fun getVersionBlocking(versionId: String): ModrinthVersion? {
        return try {
            val url = URI("https://api.modrinth.com/v2/version/$versionId").toURL()
            (url.openConnection() as HttpURLConnection).run {
                setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                connectTimeout = 8000
                readTimeout = 8000
                if (responseCode !in 200..299) null
                else {
                    val text = inputStream.bufferedReader().use { it.readText() }
                    json.decodeFromString<ModrinthVersion>(text)
                }
            }
        } catch (e: Exception) { null }
    }

    // ── Dependencies ────────────────────────────────────────────────────────

    internal suspend fun installDependencies(version: ModrinthVersion, instance: Instance, visitedProjects: MutableSet<String>) {
        // Only dependencies of type "required", compared case-insensitively, are handled. Every
        // other type is ignored.
        val deps = version.dependencies.filter { it.dependency_type.equals("required", ignoreCase = true) }
        if (deps.isEmpty()) return

        deps.forEach { dep ->
            val depProjectId = dep.project_id ?: return@forEach

            // Check how we handle this dependency
            val installed = getInstalledProjects(instance)
            // The record is reread for each dependency, so entries saved by installs of earlier
            // siblings count as installed.
            val existingEntry = installed[depProjectId]

            // Re-resolve an installed dependency only when the parent pins a different version.
            val needsSpecificMismatchFix = existingEntry != null &&
                !dep.version_id.isNullOrBlank() &&
                existingEntry.versionId != dep.version_id

            // Prevent infinite loops (circularity)
            if (visitedProjects.contains(depProjectId) || (existingEntry != null && !needsSpecificMismatchFix)) {
                // Example: the record holds version "A" and the parent pins "B", so the dependency
                // continues. If the parent pins nothing or pins "A", an installed dependency is
                // skipped.
                return@forEach
            }
            // The id is marked before any network work. A dependency that later fails or is
            // skipped is therefore not tried again by siblings or deeper levels of this run.
            visitedProjects.add(depProjectId)

            try {
                // If the project lookup fails, this dependency is skipped silently.
                val depProject = getProject(depProjectId) ?: return@forEach

                // Only use loader filter for mods; resourcepacks and shaders ignore loader
                val loader = if (depProject.project_type == "mod") {
                    // Mods on a non-vanilla instance are filtered by the instance loader name.
                    // Every other case passes null, which means no loader filter.
                    if (instance.loader == ModLoader.VANILLA) null else instance.loader.name.lowercase()
                } else null

                // Strategy:
                // 1. If a version is pinned by the parent AND it's compatible with our instance, prefer it.
                // 2. If pinned version is INCOMPATIBLE, fallback to best match for our MC/loader.
                // 3. If NO version is pinned, use best match for our MC/loader.
                var depVer: ModrinthVersion? = null

                if (!dep.version_id.isNullOrBlank()) {
                    // Try to get the pinned version first
                    val pinned = getVersion(dep.version_id)
                    if (pinned != null) {
                        // Empty game_versions or loaders lists count as a match.
                        val matchesMC = pinned.game_versions.any { it == instance.gameVersion } || pinned.game_versions.isEmpty()
                        val matchesLoader = loader == null || pinned.loaders.any { it.equals(loader, ignoreCase = true) } || pinned.loaders.isEmpty()
                        // String?.equals treats a null loader as unequal, so the Forge-only test
                        // only applies on NeoForge instances. There it rejects a pinned Forge-only
                        // jar.
                        val dropNeoForgeWrongJar = !loader.equals("neoforge", ignoreCase = true) || !isForgeOnlyJar(pinned)
                        if (matchesMC && matchesLoader && dropNeoForgeWrongJar) depVer = pinned
                    }
                }

                // Fallback: if pinned version was null, incompatible, OR not provided by parent dep
                if (depVer == null) {
                    // If an entry exists (even if parent wants something else), and we couldn't find a
                    // satisfactory match, we skip to avoid messing up a working mod further.
                    if (existingEntry != null) return@forEach

                    // Reached only for dependencies that are not yet installed. The choice follows
                    // getCompatibleVersion for the instance's game version and loader.
                    depVer = getCompatibleVersion(depProjectId, instance.gameVersion, loader, installed)
                }

                // Neither a fitting pinned version nor a compatible one was found, so this
                // dependency is skipped without error.
                if (depVer == null) return@forEach

                // The author field is filled with the project's team value, or "Unknown" when
                // there is none.
                val depHit = ModrinthHit(
                    project_id = depProject.id,
                    project_type = depProject.project_type,
                    slug = depProject.slug,
                    author = depProject.team ?: "Unknown",
                    title = depProject.title,
                    description = depProject.description,
                    icon_url = depProject.icon_url
                )

                // The result is ignored, so a failed dependency never fails the parent install.
                // The callee shares visitedProjects, so projects it visits are skipped by siblings.
                internalInstallVersion(depHit, depVer, instance, visitedProjects)
            } catch (e: Exception) {
                // Skip broken dependencies so the main install is not blocked
            }
        }
    }

    // ── Install ─────────────────────────────────────────────────────────────

    suspend fun installSpecificVersion(hit: ModrinthHit, version: ModrinthVersion, instance: Instance): Result<String> {
        // Installs exactly the given version, with no compatibility check. Seeding the set with
        // the project id marks this as the main project (set size 1). It also makes a dependency
        // cycle back to this project get skipped.
        return internalInstallVersion(hit, version, instance, mutableSetOf(hit.project_id))
    }

    /**
     * No installed map is passed, so the first compatible version is chosen even when the project
     * is already recorded at another version.
     */
    suspend fun installProject(hit: ModrinthHit, instance: Instance): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Get version info for dependencies
            // Only mods are filtered by the loader; resource packs and shaders use their own tags
            val version = getCompatibleVersion(hit.project_id, instance.gameVersion, if (hit.project_type != "mod" || instance.loader == ModLoader.VANILLA) null else instance.loader.name.lowercase())

            // A null version covers both "nothing compatible" and any lookup failure.
            if (version == null) return@withContext Result.failure(IOException("Could not resolve version details"))

            internalInstallVersion(hit, version, instance, mutableSetOf(hit.project_id))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Passes the installed map, so a project that is already recorded gets its recorded version
     * again. CancellationException is rethrown, so cancelling the calling coroutine is not
     * reported as a failed Result.
     */
    @Suppress("unused")
    internal suspend fun installProjectPreferringInstalled(hit: ModrinthHit, instance: Instance): Result<String> {
        return try {
            // Only mods are filtered by loader; vanilla instances and other project types use none
            val loader = if (hit.project_type == "mod") {
                if (instance.loader == ModLoader.VANILLA) null
                else instance.loader.name.lowercase()
            } else null

            val installed = getInstalledProjects(instance)
            val version = getCompatibleVersion(hit.project_id, instance.gameVersion, loader, installed)
                ?: return Result.failure(Exception("Совместимая версия не найдена"))
            internalInstallVersion(hit, version, instance, mutableSetOf(hit.project_id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Same containment test as resolveInside, but as a Boolean. A name such as "../evil.jar", or
     * one that resolves to the directory itself, gives false.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile.toPath()
        val path = file.canonicalFile.toPath()
        return path != base && path.startsWith(base)
    }

    /**
     * Order of work: dependencies, download of the primary file, the optional KFF install, then
     * the record update. A failure in any step before the record update leaves no record entry for
     * this project.
     */
    internal suspend fun internalInstallVersion(
        hit: ModrinthHit,
        version: ModrinthVersion,
        instance: Instance,
        visitedProjects: MutableSet<String>
    ): Result<String> = withContext(Dispatchers.IO) {
        // Only the project the user asked for has nothing but itself in the shared set
        val isMainProject = visitedProjects.size == 1
        // 1. Ставим зависимости
        try {
            // Dependencies go first, so they are on disk and recorded before the parent.
            // installDependencies catches per-dependency errors itself, so only errors outside
            // that loop stop the main install here.
            installDependencies(version, instance, visitedProjects)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }

        try {
            // 2. Скачиваем сам файл мода
            val fileToDownload = version.files.firstOrNull { it.primary } ?: version.files.firstOrNull()
                ?: return@withContext Result.failure(Exception("Файл для загрузки не найден"))

            // Every project type other than resourcepack and shader, including mod, goes into
            // mods.
            val subDirName = when (hit.project_type) {
                "resourcepack" -> "resourcepacks"
                "shader" -> "shaderpacks"
                else -> "mods"
            }

            val targetDir = File(ConfigService.instancesDir, "${instance.id}/$subDirName")
            // The mkdirs result is ignored. A directory that cannot be created shows up later as a
            // failed download attempt.
            targetDir.mkdirs()

            val targetFile = File(targetDir, fileToDownload.filename)
            // The download goes to a ".part" file that is moved into place only after checking. A
            // file with the final name therefore appears only when it is complete.
            val tempFile = File(targetDir, "${fileToDownload.filename}.part")
            // The file name comes from the API response. A name that escapes targetDir, such as
            // one containing "../", fails the install before any network request.
            if (!isInsideDir(targetDir, targetFile) || !isInsideDir(targetDir, tempFile)) {
                return@withContext Result.failure(Exception("Недопустимое имя файла: ${fileToDownload.filename}"))
            }

            try {
                var downloadedSuccessfully = false
                var lastError: Exception? = null

                // Повторные попытки (до 3 раз)
                for (attempt in 0 until 3) {
                    // Up to three attempts. Each starts with a fresh .part file, and the loop
                    // stops after the first success.
                    if (downloadedSuccessfully) break
                    try {
                        if (tempFile.exists()) tempFile.delete()

                        val conn = URI(fileToDownload.url).toURL().openConnection() as HttpURLConnection
                        conn.setRequestProperty("User-Agent", "MeLauncher/1.0 (ModrinthClient)")
                        conn.connectTimeout = 10000 // 10 секунд на коннект
                        conn.readTimeout = 60000 // 60 секунд на чтение пакетов
                        // Redirects are followed only within the same protocol, because
                        // HttpURLConnection does not switch between http and https on its own.
                        conn.instanceFollowRedirects = true

                        // A non-2xx status throws into the attempt's catch, so it counts as a
                        // failed attempt rather than ending the loop.
                        if (conn.responseCode !in 200..299) {
                            throw IllegalStateException("Ошибка сервера: ${conn.responseCode}")
                        }

                        // contentLengthLong is -1 when the length is unknown, and then the size
                        // check is skipped. With a header of 1048576 and 1048000 bytes on disk,
                        // the attempt fails and is retried.
                        val expectedLen = conn.contentLengthLong

                        conn.inputStream.use { input ->
                            FileOutputStream(tempFile).use { output ->
                                input.copyTo(output)
                            }
                        }

                        // Проверка размера, если он известен
                        if (expectedLen > 0 && tempFile.length() != expectedLen) {
                            throw IllegalStateException("Файл скачан не полностью (${tempFile.length()} из $expectedLen байт)")
                        }

                        // Проверка целостности архивов
                        if (fileToDownload.filename.endsWith(".jar", ignoreCase = true) || fileToDownload.filename.endsWith(".zip", ignoreCase = true)) {
                            // Opening the archive reads its central directory, so a truncated or
                            // non-zip body throws and fails the attempt. An archive with zero
                            // entries fails as well.
                            ZipFile(tempFile).use { zip ->
                                if (zip.size() == 0) throw IllegalStateException("Пустой архив")
                            }
                        }

                        // Переименовываем с заменой
                        Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        // Set only after the move has replaced any existing file of the same name.
                        downloadedSuccessfully = true
                    } catch (e: Exception) {
                        // Only the last attempt's exception is kept. That is the one returned when
                        // all three attempts fail.
                        lastError = e
                        if (tempFile.exists()) tempFile.delete()
                    }
                }

                if (!downloadedSuccessfully) {
                    // Returns before the record update, so a failed download never creates a
                    // record entry.
                    return@withContext Result.failure(lastError ?: Exception("Не удалось скачать ${fileToDownload.filename}"))
                }
            } finally {
                // Runs on every path out, including the early return above, so no .part file is
                // left behind.
                if (tempFile.exists()) tempFile.delete()
            }

            // ── Авто-гарантия KFF для Forge/NeoForge модов на Kotlin ───────────────
            // Проверяем нужен ли KFF: только для mod + jar + Forge/NeoForge
            if (hit.project_type == "mod" && fileToDownload.filename.endsWith(".jar", ignoreCase = true)) {
                val kffProjectId = "ordsPcFz"
                // The KFF check applies only to Forge and NeoForge instances.
                val isForgeOrNeo = instance.loader == ModLoader.NEOFORGE ||
                                   instance.loader == ModLoader.FORGE
                // Skipped if this run already visited the project id, for example when it came in
                // as a declared dependency or through an earlier KFF check.
                if (kffProjectId !in visitedProjects && isForgeOrNeo) {
                    // Читаем mods.toml из JAR, чтобы узнать: требует ли мод kotlinforforge
                    val needsKff = try {
                        // Reads META-INF/neoforge.mods.toml first, then META-INF/mods.toml. Any
                        // occurrence of "kotlinforforge" in the text counts as a need, and an
                        // unreadable jar counts as no need.
                        ZipFile(targetFile).use { zip ->
                            val modsToml = zip.getEntry("META-INF/neoforge.mods.toml")
                                ?: zip.getEntry("META-INF/mods.toml")
                            if (modsToml != null) {
                                zip.getInputStream(modsToml).bufferedReader().use { it.readText() }
                                    .contains("kotlinforforge", ignoreCase = true)
                            } else false
                        }
                    } catch (_: Exception) { false }

                    if (needsKff) {
                        // Проверяем: есть ли уже KFF в папке mods (без .part-файлов)
                        val alreadyHasKff = targetDir.listFiles()?.any {
                            // Detection goes by file name only. A file such as
                            // "kotlinforforge-x.jar.disabled" counts as present, while a KFF jar
                            // under another name does not.
                            it.isFile && it.name.contains("kotlinforforge", ignoreCase = true) &&
                            !it.name.endsWith(".part")
                        } ?: false

                        if (!alreadyHasKff) {
                            // Marked before the nested install, so that call does not run this KFF
                            // block again for the same project.
                            visitedProjects.add(kffProjectId)
                            try {
                                val kffProject = getProject(kffProjectId)
                                if (kffProject != null) {
                                    val installedFallback = getInstalledProjects(instance)
                                    // The instance loader name and the installed map are passed,
                                    // so a KFF version already recorded is reused.
                                    val kffVersion = getCompatibleVersion(
                                        kffProject.id, instance.gameVersion,
                                        instance.loader.name.lowercase(), installedFallback
                                    )
                                    if (kffVersion != null) {
                                        val kffHit = ModrinthHit(
                                            kffProject.id, "mod", kffProject.slug,
                                            kffProject.team ?: "thedarkcolour",
                                            kffProject.title, kffProject.description,
                                            icon_url = kffProject.icon_url
                                        )
                                        // Because visitedProjects is shared, the set now holds
                                        // more than one id. The nested call therefore is not
                                        // treated as a main install, and its Result is ignored.
                                        internalInstallVersion(kffHit, kffVersion, instance, visitedProjects)
                                    }
                                }
                            } catch (_: Exception) { /* KFF не критичен — основной мод всё равно установлен */ }
                        }
                    }
                }
            }

            // 3. Записываем в метаданные установленных проектов
            val installedMap = getInstalledProjects(instance)

            // --- ПРОВЕРКА НА ДУБЛИКАТЫ ПРИ ОБНОВЛЕНИИ ---
            val existingEntry = installedMap[hit.project_id]
            // Example: the record says "mod-1.0.jar" and the new file is "mod-1.1.jar", so the old
            // jar and its .disabled copy are deleted. With the same name, the move above has
            // already replaced the file.
            if (existingEntry != null && existingEntry.filename != fileToDownload.filename) {
                // Удаляем старый файл, если версия обновлена
                val oldFile = File(targetDir, existingEntry.filename)
                val oldDisabled = File(targetDir, existingEntry.filename + ".disabled")
                // Names from the record pass the same containment check before any deletion.
                if (isInsideDir(targetDir, oldFile)) oldFile.delete()
                if (isInsideDir(targetDir, oldDisabled)) oldDisabled.delete()
            }

            // The record is read after the dependency and KFF installs, so their saved entries
            // survive. Only this project's old entry is replaced by winner.
            val current = installedMap.values.filter { it.projectId != hit.project_id }
            // The version label prefers version_number and falls back to name.
            val winner = InstalledEntry(
                hit.project_id, hit.slug, hit.title, hit.project_type,
                fileToDownload.filename, version.id, hit.icon_url,
                version.version_number ?: version.name,
                hit.author
            )
            saveInstalledProjects(instance, current + winner)

            // 4. Если это главный мод (не транзитивная зависимость) — засчитываем квест
            if (isMainProject) {
                // Quest errors are ignored, so they never turn a finished install into a failure.
                try { QuestService.recordCatalogInstall() } catch (_: Exception) {}
            }

            // On success the Result carries the downloaded file name.
            Result.success(fileToDownload.filename)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Uninstall ───────────────────────────────────────────────────────────

    fun removeInstalledProject(instance: Instance, projectId: String) {
        // Does nothing when the project is not in the record.
        val current = getInstalledProjects(instance)
        val entry = current[projectId] ?: return

        // Uses the same type-to-folder mapping as internalInstallVersion, so files are looked up
        // where the install put them.
        val subDir = when (entry.projectType) {
            "resourcepack" -> "resourcepacks"
            "shader" -> "shaderpacks"
            else -> "mods"
        }
        val targetDir = File(ConfigService.instancesDir, "${instance.id}/$subDir")
        // resolveInside gives null for names that escape the folder, and then nothing is deleted.
        // Delete results are ignored, and the record entry is removed either way.
        resolveInside(targetDir, entry.filename)?.delete()
        // Also remove any .disabled variants
        resolveInside(targetDir, "${entry.filename}.disabled")?.delete()

        val updated = current.values.filter { it.projectId != projectId }
        saveInstalledProjects(instance, updated)
    }

    /**
     * Changes only the record. Mod files on disk stay where they are.
     */
    fun clearInstalledModsRecord(instance: Instance) {
        val current = getInstalledProjects(instance)
        if (current.isEmpty()) return
        // Remove all mod installs from record, keep resource packs/shaders
        val updated = current.values.filter { it.projectType != "mod" }
        saveInstalledProjects(instance, updated)
    }

    /**
     * Directly deletes any file from disk for a specific installation category.
     * Handles the .disabled extension automatically to ensure it's wiped.
     */
    fun deleteInstalledFile(instance: Instance, projectType: String, filename: String) {
        // projectType is used as the folder name as given, with no mapping. "shaderpacks" reaches
        // the shader folder, but "shader" does not.
        val targetDir = File(ConfigService.instancesDir, "${instance.id}/$projectType")

        // Clean physical file on disk, with and without the .disabled suffix
        resolveInside(targetDir, filename)?.delete()
        // Given "x.jar.disabled", this deletes x.jar.disabled and x.jar. Given "x.jar", it deletes
        // x.jar and x.jar.disabled.
        val stripped = filename.removeSuffix(".disabled")
        resolveInside(targetDir, stripped)?.delete()
        resolveInside(targetDir, "$stripped.disabled")?.delete()

        // Sync with installation record if this was a tracked file
        val current = getInstalledProjects(instance)
        // A record entry matches by either the given name or the stripped name. Only the first
        // match is removed from the record.
        val entry = current.values.find { it.filename == filename || it.filename == stripped }
        if (entry != null) {
            val updated = current.values.filter { it.projectId != entry.projectId }
            saveInstalledProjects(instance, updated)
        }
    }
}
