package com.dalnetec.isptv.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.PanelApi
import com.dalnetec.isptv.data.prefs.SessionStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Estado de la pantalla de login.
 *
 * Modo de login según el panel:
 *  - contlogin1: manual + código
 *  - contlogin2: solo el formulario manual
 *  - contlogin3: solo el código
 *  - contlogin4: sin manual, sin código y sin botón de demo
 * Un modo en blanco cae a contlogin1; el demo solo se muestra si el panel lo habilita.
 */
class LoginViewModel(
    private val brandingRepository: BrandingRepository,
    private val authRepository: AuthRepository,
    private val session: SessionStore,
    private val deviceId: String,
    private val deviceModel: String,
    // Se invalidan tras un login exitoso; opcionales.
    private val homeRepository: HomeRepository? = null,
    private val contentRepository: ContentRepository? = null,
) : ViewModel() {

    var user by mutableStateOf("")
    var pass by mutableStateOf("")

    // --- flujo por código ---
    var codeUi by mutableStateOf(CodeUi())
        private set
    private var codePollJob: Job? = null

    // --- diálogos + navegación ---
    var dialog by mutableStateOf<LoginDialog?>(null)
        private set
    var demoButtonBusy by mutableStateOf(false)
        private set
    /**
     * Buffered so send returns without waiting for a collector; each event reaches one collector.
     */
    private val _nav = Channel<LoginNav>(Channel.BUFFERED)
    val nav: Flow<LoginNav> = _nav.receiveAsFlow()

    internal val api: PanelApi get() = brandingRepository.api

    /**
     * Falls back to a default config when no branding is loaded.
     */
    val cfg: BrandingConfig get() = brandingRepository.current ?: BrandingConfig()

    // Un modo en blanco equivale a contlogin1.
    private val mode get() = cfg.loginMode.ifBlank { "contlogin1" }
    val showManual get() = mode == "contlogin1" || mode == "contlogin2"
    val showCode get() = mode == "contlogin1" || mode == "contlogin3"
    val showDemo get() = cfg.demoEnabled && mode != "contlogin4"

    init {
        if (showCode) generateCode()
        // This uses demoEnabled, not showDemo, so the silent check also runs in contlogin4.
        if (cfg.demoEnabled) autoCheckDemo()
    }

    // --- Flujo demo -------------------------------------------------------

    /** Consulta silenciosa del estado del demo al iniciar. */
    private fun autoCheckDemo() {
        viewModelScope.launch {
            // Any request failure ends the check with no message.
            val r = runCatching { api.demoCheck(AppConfig.apiKey, deviceId, "check") }.getOrNull()
                ?: return@launch
            when (r.status) {
                "demo_used" -> showDemoUsed(r.activationCode, r.message)
                "demo_activated" -> loginWithCredentials(
                    r.username, r.password, "code", r.activationCode, 0,
                )
                else -> { /* otros estados: silencioso */ }
            }
        }
    }

    /** Activa el demo desde el botón. */
    fun onDemoClicked() {
        if (demoButtonBusy) return
        // Blocks repeated taps while the activate request is in flight.
        demoButtonBusy = true
        viewModelScope.launch {
            val r = runCatching { api.demoCheck(AppConfig.apiKey, deviceId, "activate") }.getOrNull()
            // Cleared before the result is handled, since a login replaces the dialog with Busy.
            demoButtonBusy = false
            when {
                r == null -> dialog = LoginDialog.Message(
                    "Error de Conexión",
                    "Error al verificar demo",
                )
                r.status == "demo_available" -> loginWithCredentials(
                    r.username, r.password, "demo", r.activationCode, r.durationMinutes,
                )
                r.status == "demo_used" -> showDemoUsed(r.activationCode, r.message)
                r.status == "demo_disabled" -> dialog = LoginDialog.Message(
                    "Demo No Disponible",
                    "El demo gratuito no está disponible en este momento.",
                )
                else -> dialog = LoginDialog.Message(
                    "Error de Conexión",
                    r.message?.takeIf { it.isNotBlank() } ?: "Error al verificar demo",
                )
            }
        }
    }

    private fun showDemoUsed(code: String, message: String) {
        dialog = LoginDialog.DemoUsed(code, message)
        // The callback does nothing, but a "success" status still logs in with this code.
        startCodePolling(code) { /* UI propia del dialog */ }
    }

    // --- Flujo por código -------------------------------------------------

    /** Pide un código de activación y empieza a consultarlo. */
    fun generateCode() {
        codePollJob?.cancel()
        codeUi = CodeUi("--------", "Generando código...", CodeTone.GENERATING)
        viewModelScope.launch {
            val r = runCatching { api.getCode(AppConfig.apiKey, deviceId, deviceModel) }.getOrNull()
            val code = r?.code
            if (!code.isNullOrBlank()) {
                codeUi = CodeUi(code, "Esperando activación...", CodeTone.NORMAL)
                startCodePolling(code) { (msg, tone) ->
                    codeUi = codeUi.copy(status = msg, tone = tone)
                }
            } else {
                codeUi = CodeUi("--------", "Error al generar código", CodeTone.ERROR)
            }
        }
    }

    /** Consulta el código cada 5 s, hasta 120 veces; se detiene con «success» o «expired». */
    private fun startCodePolling(code: String, onStatus: (Pair<String, CodeTone>) -> Unit) {
        // Only one poll runs at a time, so a new code or a DemoUsed dialog replaces the
        // code-screen poll and its codeUi updates stop.
        codePollJob?.cancel()
        codePollJob = viewModelScope.launch {
            // At most 120 checks five seconds apart, so the code is watched for about 10 minutes
            // before the timeout message.
            repeat(120) {
                // The wait comes first, so the first check runs 5 s after polling starts.
                delay(5_000)
                // A failed request counts as null and polling continues; only "success" or
                // "expired" stop it early.
                val r = runCatching { api.checkCode(AppConfig.apiKey, code) }.getOrNull()
                if (r != null && r.status == "success") {
                    onStatus("¡Activado! Entrando..." to CodeTone.SUCCESS)
                    loginWithCredentials(r.name, r.passw, "code", code)
                    return@launch
                }
                if (r?.status == "expired") {
                    onStatus("Código expirado" to CodeTone.ERROR)
                    return@launch
                }
            }
            onStatus("Tiempo de espera agotado" to CodeTone.ERROR)
        }
    }

    // --- Login manual -----------------------------------------------------

    fun onLoginClicked() {
        // Whitespace-only input is rejected here; accepted values are trimmed before use.
        if (user.isBlank() || pass.isBlank()) {
            dialog = LoginDialog.Message("Error", "Ingresa usuario y contraseña")
            return
        }
        viewModelScope.launch {
            loginWithCredentials(user.trim(), pass.trim(), "manual", "")
        }
    }

    /**
     * Valida las credenciales, registra el equipo solo en login manual, guarda la
     * sesión (y el temporizador del demo) y navega al home o a la advertencia.
     */
    private suspend fun loginWithCredentials(
        user: String,
        pass: String,
        loginType: String,
        activationCode: String,
        demoMinutes: Int = 0,
    ) {
        dialog = LoginDialog.Busy
        val result = authRepository.login(cfg, user, pass)
        if (result !is AuthRepository.AuthResult.LoggedIn) {
            dialog = LoginDialog.Message("Login incorrecto", "Usuario o contraseña incorrectos")
            return
        }
        var finalActivationCode = activationCode

        if (loginType == "manual") {
            // The code poll stops first: registering binds its code to this account, and a poll
            // landing after that would log in a second time on its own.
            codePollJob?.cancel()
            val reg = runCatching {
                api.registerDevice(AppConfig.apiKey, user, pass, deviceId, deviceModel)
            }.getOrNull()
            // A failed registration leaves the activation code empty, but the login still goes
            // ahead.
            finalActivationCode = reg?.code ?: ""
            if (cfg.tutorialEnabled && cfg.tutorialVideo.isNotBlank()) {
                session.setPendingTutorial(true)
            }
        }

        // Only the button-activated demo is stored as "login-demo"; a demo found by the startup
        // check is stored as "code" with no timer.
        val effectiveType = if (loginType == "demo") "login-demo" else loginType
        // The session is saved before the status check, so it stays saved even when navigation
        // goes to the warning screen.
        session.saveSession(user, pass, result.serverUrl, finalActivationCode, effectiveType)
        // Minutes become seconds, e.g. 30 → 1800.
        if (demoMinutes > 0) session.setDemoTimer(demoMinutes * 60)
        homeRepository?.invalidate()
        contentRepository?.invalidate()
        dialog = null

        codePollJob?.cancel()
        // Any status other than "Active" (case ignored) goes to the warning screen.
        if (!result.status.equals("Active", ignoreCase = true)) {
            _nav.send(LoginNav.ToWarning(result.status))
            return
        }
        _nav.send(LoginNav.ToHome)
    }

    fun dismissDialog() {
        // DemoUsed y Busy no se cierran desde aquí.
        if (dialog !is LoginDialog.DemoUsed && dialog !is LoginDialog.Busy) dialog = null
    }

    override fun onCleared() {
        codePollJob?.cancel()
        super.onCleared()
    }
}
