package com.dalnetec.isptv.data.auth

import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamClient
import kotlinx.coroutines.flow.first

/**
 * Lógica de autenticación:
 * - Login manual: prueba las URLs de servidor del panel con las credenciales.
 * - Auto-login con sesión guardada: prueba primero el servidor guardado y luego los del panel.
 */
class AuthRepository(private val session: SessionStore) {

    sealed interface AuthResult {
        data class LoggedIn(
            val status: String,
            val serverUrl: String,
            val user: String,
            val pass: String,
        ) : AuthResult
        data object NoSession : AuthResult     // falta usuario/pass
        data object Failed : AuthResult        // credenciales inválidas / servidor caído
    }

    /** Intenta el auto-login si hay sesión guardada; valida contra el servidor guardado y los del panel. */
    suspend fun autoLogin(cfg: BrandingConfig): AuthResult {
        val user = session.user.first()
        val pass = session.pass.first()
        // Missing credentials give NoSession, not Failed, and no server is contacted.
        if (user.isBlank() || pass.isBlank()) return AuthResult.NoSession
        val saved = session.serverUrl.first()
        val servers = serversToTry(cfg, saved)
        return validate(user, pass, servers) ?: AuthResult.Failed
    }

    /** Login manual ingresado por el usuario: valida contra los servidores del panel. */
    suspend fun login(cfg: BrandingConfig, user: String, pass: String): AuthResult {
        if (user.isBlank() || pass.isBlank()) return AuthResult.Failed
        // Passing "" leaves out the saved server, so a manual login only tries panel URLs.
        val servers = serversToTry(cfg, "")
        return validate(user, pass, servers) ?: AuthResult.Failed
    }

    /** Orden: servidor guardado primero, luego las URLs del panel (sin repetir el guardado). */
    private fun serversToTry(cfg: BrandingConfig, savedFirst: String): List<String> {
        val out = mutableListOf<String>()
        if (savedFirst.isNotBlank()) out += savedFirst
        cfg.servidores.forEach { s ->
            val u = s.hdPosterUrl.trim()
            // Panel URLs are trimmed, and one equal to the saved server is skipped so it is not
            // tried twice.
            if (u.isNotBlank() && u != savedFirst) out += u
        }
        return out
    }

    private suspend fun validate(user: String, pass: String, servers: List<String>): AuthResult.LoggedIn? {
        // Se queda con el primer servidor que acepte las credenciales.
        for (url in servers) {
            val ui = try {
                // Any exception or null userInfo from this server counts as a miss and moves on to
                // the next URL.
                XtreamClient.api(url).login(user, pass).userInfo
            } catch (_: Throwable) { null } ?: continue
            if (!ui.isAuthenticated) continue
            val code = session.activationCode.first()
            val type = session.loginType.first().ifBlank { "manual" }
            // Stores the accepting server so the next autoLogin tries it first. The stored
            // activation code is kept, and a blank login type becomes "manual".
            session.saveSession(user, pass, url, code, type)
            return AuthResult.LoggedIn(
                status = ui.status.ifBlank { "Active" },
                serverUrl = url, user = user, pass = pass,
            )
        }
        // Also reached when the list is empty.
        return null
    }
}
