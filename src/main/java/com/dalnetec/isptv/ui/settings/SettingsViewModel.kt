package com.dalnetec.isptv.ui.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.core.AppIcons
import com.dalnetec.isptv.core.deviceId
import com.dalnetec.isptv.core.deviceModel
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asText
import com.dalnetec.isptv.ui.common.AccountData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ajustes: reproductor, formato, orden, margen de pantalla, categorías ocultas por tipo, PIN,
 * icono del launcher, datos de la cuenta y cierre de sesión. Cada cambio se guarda en [SessionStore].
 */
class SettingsViewModel(
    private val session: SessionStore,
    private val homeRepo: HomeRepository,
    private val contentRepo: ContentRepository,
    private val brandingRepository: BrandingRepository,
) : ViewModel() {

    val cfg: BrandingConfig get() = brandingRepository.current ?: BrandingConfig()

    var playerType by mutableStateOf(""); private set
    var streamFormat by mutableStateOf(""); private set
    var sort by mutableStateOf(""); private set
    var screenMargin by mutableStateOf(0); private set
    var lockPin by mutableStateOf(""); private set
    var iconId by mutableStateOf("default"); private set
    internal var account by mutableStateOf(AccountData()); private set

    /** Tipo de la lista de categorías abierta (live, movies, series), o null. */
    var checklistType by mutableStateOf<String?>(null); private set
    var checklist by mutableStateOf<List<HideEntry>>(emptyList()); private set

    private val _nav = Channel<SettingsNav>(Channel.BUFFERED)
    val nav: Flow<SettingsNav> = _nav.receiveAsFlow()

    init {
        viewModelScope.launch {
            playerType = session.playerType.first()
            streamFormat = session.streamFormat.first()
            sort = session.sort.first()
            screenMargin = session.screenMargin.first()
            lockPin = session.lockPin.first()
        }
    }

    fun selectPlayerType(value: String) {
        playerType = value
        viewModelScope.launch { session.setPlayerType(value) }
    }

    fun selectStreamFormat(value: String) {
        streamFormat = value
        viewModelScope.launch { session.setStreamFormat(value) }
    }

    /** The catalogues are sorted when fetched, so they are dropped to take the new order. */
    fun selectSort(value: String) {
        sort = value
        viewModelScope.launch {
            session.setSort(value)
            contentRepo.invalidate()
        }
    }

    /** Steps the margin by [delta] percent within 0..8, the range the store keeps. */
    fun changeScreenMargin(delta: Int) {
        screenMargin = (screenMargin + delta).coerceIn(0, 8)
        val value = screenMargin
        viewModelScope.launch { session.setScreenMargin(value) }
    }

    fun saveLockPin(pin: String) {
        lockPin = pin
        viewModelScope.launch { session.setLockPin(pin) }
    }

    fun loadIcon(context: Context) {
        iconId = AppIcons.current(context)
    }

    fun selectIcon(context: Context, id: String) {
        AppIcons.apply(context, id)
        iconId = AppIcons.current(context)
    }

    /** Opens the hide list of [type] ("live", "movies" or "series"): "all" first, then the server's categories. */
    fun openChecklist(type: String) {
        checklistType = type
        checklist = emptyList()
        viewModelScope.launch {
            val (server, user, pass) = session.credentials()
            val action = when (type) {
                "live" -> "get_live_categories"
                "movies" -> "get_vod_categories"
                else -> "get_series_categories"
            }
            // A failed request leaves only the "all" entry.
            val categories = runCatching { XtreamClient.api(server).categories(user, pass, action) }.getOrDefault(emptyList())
            val hidden = hiddenFlow(type).first()
            checklist = listOf(HideEntry("all", "Ocultar todas", "all" in hidden)) +
                categories.filter { it.categoryId.isNotBlank() }
                    .map { HideEntry(it.categoryId, it.categoryName, it.categoryId in hidden) }
                    .distinctBy { it.id }
        }
    }

    fun closeChecklist() {
        checklistType = null
        checklist = emptyList()
    }

    /** Flips one entry and stores the hidden ids of the open type; the catalogues are dropped so home and grid reload without them. */
    fun toggleChecklistEntry(id: String) {
        val type = checklistType ?: return
        checklist = checklist.map { if (it.id == id) it.copy(hidden = !it.hidden) else it }
        val ids = checklist.filter { it.hidden }.map { it.id }
        viewModelScope.launch {
            session.setHidden(type, ids)
            if (type == "live") homeRepo.invalidate() else contentRepo.invalidate()
        }
    }

    private fun hiddenFlow(type: String) = when (type) {
        "live" -> session.hiddenLive
        "movies" -> session.hiddenMovies
        else -> session.hiddenSeries
    }

    /** Datos de la cuenta: los guardados en la sesión y, si hay servidor, los del login Xtream. */
    fun loadAccount(context: Context) {
        viewModelScope.launch {
            val user = session.user.first()
            val pass = session.pass.first()
            val serverUrl = session.serverUrl.first()
            val activationCode = session.activationCode.first()
            if (serverUrl.isBlank() || user.isBlank()) {
                account = AccountData(user, "—", deviceModel(), "—", "—", context.deviceId(), activationCode, true)
                return@launch
            }
            val userInfo = runCatching { XtreamClient.api(serverUrl).login(user, pass).userInfo }.getOrNull()?.takeIf { it.isAuthenticated }
            var expira = userInfo?.expDate ?: "—"
            // exp_date llega como segundos Unix.
            if (expira.toLongOrNull()?.let { it > 0L } == true) {
                expira = SimpleDateFormat("d/M/yyyy", Locale.getDefault()).format(Date(expira.toLong() * 1000L))
            } else if (expira.isBlank() || expira == "Never") {
                expira = "Nunca"
            }
            account = AccountData(
                user,
                expira,
                deviceModel(),
                userInfo?.activeCons.asText().ifBlank { "—" },
                userInfo?.maxConnections.orEmpty().ifBlank { "—" },
                context.deviceId(),
                activationCode,
                true
            )
        }
    }

    /** Cierra sesión (revoca en el Portal y borra la sesión) y vuelve al login. */
    fun logout() {
        viewModelScope.launch {
            val code = session.activationCode.first()
            if (code.isNotBlank()) {
                // A failed revoke is ignored, and the local session is still cleared.
                runCatching { brandingRepository.api.logout(AppConfig.apiKey, code) }
            }
            session.clearSession()
            homeRepo.invalidate()
            contentRepo.invalidate()
            _nav.send(SettingsNav.ToLogin)
        }
    }
}
