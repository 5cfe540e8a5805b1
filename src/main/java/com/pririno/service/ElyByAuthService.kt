/*
 * Signs users in to the Ely.by auth server, keeps their access tokens current, and fetches their
 * skin images into the shared skins directory. authenticate posts the credentials, builds an
 * Account from the reply and then calls downloadSkinForAccount, so a successful sign-in also tries
 * to cache a skin. ensureValidToken reads the token's expiry locally through isJwtExpired. It
 * contacts the refresh endpoint only when the token is missing or near expiry, and saves the
 * refreshed account through ConfigService. Skin sources are tried in turn through fetchPngBytes,
 * and each saved skin is written under both the account id and the username, which
 * getSkinFileForAccount reads back in that order.
 */
package com.pririno.service

import com.pririno.model.Account
import com.pririno.model.AccountType
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object ElyByAuthService {

    /**
     * One client serves every request here. Redirects are followed, so a skin URL that forwards
     * elsewhere still resolves.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Replies may carry fields that the response classes do not declare, and ignoring unknown keys
     * keeps decoding from failing on them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Runs on the IO dispatcher because HttpClient.send blocks. Both inputs are trimmed first, so
     * a password with leading or trailing spaces is sent without them. Failures come back as
     * ElyAuthResult.Error rather than as thrown exceptions.
     */
    suspend fun authenticate(loginOrEmail: String, password: String): ElyAuthResult = withContext(Dispatchers.IO) {
        val trimmedLogin = loginOrEmail.trim()
        val trimmedPass = password.trim()

        if (trimmedLogin.isEmpty() || trimmedPass.isEmpty()) {
            return@withContext ElyAuthResult.Error("Введите логин и пароль")
        }

        try {
            // A fresh client token is made for each sign-in, and the account keeps it only when
            // the server's reply omits its own.
            val generatedClientToken = UUID.randomUUID().toString()
            val reqPayload = json.encodeToString(
                AuthRequest.serializer(),
                AuthRequest(
                    username = trimmedLogin,
                    password = trimmedPass,
                    clientToken = generatedClientToken
                )
            )

            val httpRequest = HttpRequest.newBuilder()
                .uri(URI.create("https://authserver.ely.by/auth/authenticate"))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("User-Agent", "MeLauncher/1.0.0")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(reqPayload))
                .build()

            val response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())

            // Any status other than 200 is treated as a failure, and the body is read as an error
            // object to pick a message. Known phrases map to fixed texts, and other server
            // messages pass through. An unparsable body falls back to a message with the status
            // code.
            if (response.statusCode() != 200) {
                val errorMsg = try {
                    val err = json.decodeFromString(AuthErrorResponse.serializer(), response.body())
                    when {
                        err.errorMessage?.contains("Invalid credentials", ignoreCase = true) == true ->
                            "Неверный логин или пароль Ely.by"
                        err.errorMessage?.contains("Two factor", ignoreCase = true) == true ->
                            "Требуется двухфакторная аутентификация (2FA)"
                        err.errorMessage != null -> err.errorMessage
                        else -> "Ошибка авторизации (${response.statusCode()})"
                    }
                } catch (e: Exception) {
                    "Ошибка сервера Ely.by (${response.statusCode()})"
                }
                return@withContext ElyAuthResult.Error(errorMsg)
            }

            // If this decoding fails, the catch below reports it as a connection error.
            val successData = json.decodeFromString(AuthSuccessResponse.serializer(), response.body())
            val selectedProfile = successData.selectedProfile
            
            // Without a selected profile, the name falls back to the typed login and the UUID to a
            // random one, so the account can still be built.
            val profileName = selectedProfile?.name ?: trimmedLogin
            val profileUuid = selectedProfile?.id ?: UUID.randomUUID().toString()

            // The account id is always newly random and independent of the profile UUID, so
            // signing in twice yields two distinct ids.
            val account = Account(
                id = UUID.randomUUID().toString(),
                username = profileName,
                type = AccountType.ELY_BY,
                uuid = profileUuid,
                accessToken = successData.accessToken,
                clientToken = successData.clientToken ?: generatedClientToken
            )

            // A null result, meaning no skin was found, does not fail the sign-in. Only an
            // exception from the download path reaches the catch below.
            val skinFile = downloadSkinForAccount(account)

            ElyAuthResult.Success(account, skinFile)
        } catch (e: Exception) {
            ElyAuthResult.Error("Не удалось подключиться к Ely.by: ${e.localizedMessage ?: "ошибка сети"}")
        }
    }

    /**
     * Reads the expiry without checking the signature: the second dot-separated part is decoded as
     * URL-safe Base64 and its exp claim is compared with the clock. With exp 1000 and the default
     * leeway of 300, a clock at 700 already counts as expired. A token with fewer than two parts,
     * no numeric exp, or any decoding error counts as not expired.
     */
    private fun isJwtExpired(token: String, leewaySeconds: Long = 300): Boolean {
        return try {
            val parts = token.split('.')
            if (parts.size < 2) return false
            val payloadBytes = Base64.getUrlDecoder().decode(parts[1])
            val payloadStr = String(payloadBytes, Charsets.UTF_8)
            val payloadObj = json.parseToJsonElement(payloadStr).jsonObject
            val exp = payloadObj["exp"]?.jsonPrimitive?.longOrNull ?: return false
            val now = Instant.now().epochSecond
            now >= exp - leewaySeconds
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Non-Ely.by accounts pass through unchanged. A refresh is attempted only when the token is
     * blank or near expiry and both tokens are present. A blank access token or a missing client
     * token goes straight to the failure that asks the user to re-add the account.
     */
    suspend fun ensureValidToken(account: Account): Result<Account> = withContext(Dispatchers.IO) {
        if (account.type != AccountType.ELY_BY) return@withContext Result.success(account)
        if (account.accessToken.isNullOrBlank() || isJwtExpired(account.accessToken)) {
            if (!account.accessToken.isNullOrBlank() && !account.clientToken.isNullOrBlank()) {
                return@withContext try {
                    val reqPayload = json.encodeToString(
                        RefreshRequest.serializer(),
                        RefreshRequest(
                            accessToken = account.accessToken,
                            clientToken = account.clientToken
                        )
                    )
                    val httpRequest = HttpRequest.newBuilder()
                        .uri(URI.create("https://authserver.ely.by/auth/refresh"))
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .header("User-Agent", "MeLauncher/1.0.0")
                        .timeout(Duration.ofSeconds(15))
                        .POST(HttpRequest.BodyPublishers.ofString(reqPayload))
                        .build()

                    val response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
                    // On a 200 reply, the name and UUID change only if the reply names a selected
                    // profile. The stored account is replaced through ConfigService before the
                    // method returns.
                    if (response.statusCode() == 200) {
                        val successData = json.decodeFromString(AuthSuccessResponse.serializer(), response.body())
                        val selectedProfile = successData.selectedProfile
                        val updated = account.copy(
                            username = selectedProfile?.name ?: account.username,
                            uuid = selectedProfile?.id ?: account.uuid,
                            accessToken = successData.accessToken,
                            clientToken = successData.clientToken ?: account.clientToken
                        )
                        ConfigService.addAccount(updated)
                        Result.success(updated)
                    } else {
                        // A non-200 refresh reply is reported as an expired session that asks the
                        // user to sign in again.
                        Result.failure(IllegalStateException("Сессия Ely.by для ${account.username} истекла (${response.statusCode()}). Перезайдите в аккаунт Ely.by в лаунчере."))
                    }
                } catch (e: Exception) {
                    // A network or decoding error during the refresh returns the old account as a
                    // success, so the caller carries on with the existing token.
                    Result.success(account)
                }
            }
            return@withContext Result.failure(
                IllegalStateException("Сессия Ely.by для ${account.username} устарела. Удалите и заново добавьте аккаунт Ely.by в лаунчере.")
            )
        }
        Result.success(account)
    }

    /**
     * Stops at the first source that yields bytes passing the checks in fetchPngBytes. If every
     * source fails, a non-empty cached file is returned, first by id and then by name, or null
     * when neither exists.
     */
    suspend fun downloadSkinForAccount(account: Account): File? = withContext(Dispatchers.IO) {
        val targetFile = File(ConfigService.skinsDir, "${account.id}.png")
        val targetByName = File(ConfigService.skinsDir, "${account.username}.png")
        // The timestamp is added as a query parameter so that each call asks for a fresh copy.
        val ts = System.currentTimeMillis()

        // 1) Прямой URL skinsystem по нику
        val directUrl = "https://skinsystem.ely.by/skins/${account.username}.png?t=$ts"
        fetchPngBytes(directUrl)?.let { return@withContext saveBoth(targetFile, targetByName, it) }

        // 2) Textures API
        try {
            val req = HttpRequest.newBuilder()
                .uri(URI.create("https://skinsystem.ely.by/textures/${account.username}?t=$ts"))
                .header("User-Agent", "MeLauncher/1.0.0")
                .header("Cache-Control", "no-cache")
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build()
            val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
            // Only a 200 reply with a non-blank body is parsed, and then its SKIN url is fetched.
            // Any error here is swallowed, so the third source is still tried.
            if (resp.statusCode() == 200 && resp.body().isNotBlank()) {
                val textures = json.decodeFromString(TexturesResponse.serializer(), resp.body())
                val skinUrl = textures.SKIN?.url
                if (!skinUrl.isNullOrBlank()) {
                    fetchPngBytes(skinUrl)?.let { return@withContext saveBoth(targetFile, targetByName, it) }
                }
            }
        } catch (_: Exception) { }

        // 3) Minotar как визуальный fallback
        fetchPngBytes("https://minotar.net/skin/${account.username}")?.let {
            return@withContext saveBoth(targetFile, targetByName, it)
        }

        targetFile.takeIf { it.exists() && it.length() > 0 }
            ?: targetByName.takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Both files share the skins directory, so creating the parent once covers both writes. The
     * same bytes go to the id-named and the name-named file, and the id-named file is returned.
     */
    private fun saveBoth(targetFile: File, targetByName: File, bytes: ByteArray): File {
        targetFile.parentFile?.mkdirs()
        targetFile.writeBytes(bytes)
        targetByName.writeBytes(bytes)
        return targetFile
    }

    /**
     * Returns the body only for a 2xx status, more than 100 bytes, and a first four bytes that
     * match a fixed signature. Any other reply, and any exception, gives null, which callers take
     * as a signal to try the next source.
     */
    private fun fetchPngBytes(url: String): ByteArray? {
        return try {
            val req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "MeLauncher/1.0.0")
                .header("Cache-Control", "no-cache")
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build()
            val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray())
            val bytes = resp.body()
            if (resp.statusCode() in 200..299 && bytes.size > 100 &&
                bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
                bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()
            ) bytes else null
        } catch (_: Exception) {
            null
        }
    }

    private fun tryDownloadTo(url: String, target: File): Boolean {
        val bytes = fetchPngBytes(url) ?: return false
        return try {
            target.parentFile?.mkdirs()
            target.writeBytes(bytes)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Never returns null. It looks for a non-empty cached skin by account id, then by username,
     * then falls back to a bundled default. If that default is missing or empty, a second bundled
     * image is returned without checking that it exists.
     */
    fun getSkinFileForAccount(account: Account?): File {
        if (account != null) {
            val byId = File(ConfigService.skinsDir, "${account.id}.png")
            if (byId.exists() && byId.length() > 0) return byId
            val byName = File(ConfigService.skinsDir, "${account.username}.png")
            if (byName.exists() && byName.length() > 0) return byName
        }
        val defaultSkin = ResourceService.getFile("icons/steve_skin_64.png")
        return if (defaultSkin.exists() && defaultSkin.length() > 0) defaultSkin else ResourceService.getFile("icons/steve.png")
    }
}
