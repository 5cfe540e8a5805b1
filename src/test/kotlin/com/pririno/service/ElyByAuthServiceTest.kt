/*
 * Checks ElyByAuthService logins, error messages and token refresh. A successful login must yield
 * tokens and a skin file that getSkinFileForAccount finds again. Wrong passwords and 2FA accounts
 * must return ElyAuthResult.Error with fixed messages. ensureValidToken must refresh a token close
 * to expiry, store the new one in the config, and fail for an altered token.
 */
package com.pririno.service

import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

// Runs against the stand-in authserver/skinsystem.ely.by (stubs/run).
class ElyByAuthServiceTest {
    init { TestHome.ensure() }

    @Test
    fun `login with the right password gives an account and its skin`() = runBlocking {
        val result = assertIs<ElyAuthResult.Success>(ElyByAuthService.authenticate("elytester", "secret123"))
        assertEquals("ElyTester", result.account.username)
        assertTrue(!result.account.accessToken.isNullOrBlank() && !result.account.clientToken.isNullOrBlank())
        val skin = result.skinFile!!.readBytes()
        assertEquals(0x89.toByte(), skin[0])
        // The skin saved at login must be the same file that lookup by account returns later.
        assertEquals(result.skinFile, ElyByAuthService.getSkinFileForAccount(result.account))
    }

    @Test
    fun `wrong password and missing second factor are reported`() = runBlocking {
        assertEquals("Неверный логин или пароль Ely.by", assertIs<ElyAuthResult.Error>(ElyByAuthService.authenticate("elytester", "nope")).message)
        assertEquals("Требуется двухфакторная аутентификация (2FA)", assertIs<ElyAuthResult.Error>(ElyByAuthService.authenticate("elyguard", "guard123")).message)
    }

    @Test
    fun `a token about to expire is refreshed and stored`() = runBlocking {
        // This account's tokens live 60 s, inside the 300 s leeway.
        val account = assertIs<ElyAuthResult.Success>(ElyByAuthService.authenticate("elyexpired", "expired123")).account
        val refreshed = ElyByAuthService.ensureValidToken(account).getOrThrow()
        assertNotEquals(account.accessToken, refreshed.accessToken)
        // The new token must be written back to the stored account with the same id.
        assertTrue(TestHome.awaitOnEdt { ConfigService.config.accounts.any { it.id == account.id && it.accessToken == refreshed.accessToken } })

        // Keeps everything up to the last dot and replaces the rest, so only the token's final
        // segment differs.
        val revoked = account.copy(accessToken = account.accessToken!!.substringBeforeLast('.') + ".forged")
        assertTrue(ElyByAuthService.ensureValidToken(revoked).isFailure)
    }
}
