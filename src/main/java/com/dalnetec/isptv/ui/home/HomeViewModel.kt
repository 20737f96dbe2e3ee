package com.dalnetec.isptv.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.HomeData
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbArt
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Artwork is only prefetched for the first 8 channels
private const val ART_LIMIT = 8

/**
 * HomeViewModel: categorías, canales, EPG, preview, el modal de actualizar, el logout y el cierre
 * de sesión cuando el dispositivo se desactiva o la demo se agota.
 */
class HomeViewModel(
    private val repo: HomeRepository,
    private val brandingRepository: BrandingRepository,
    private val session: SessionStore,
    private val tmdb: TmdbRepository,
    private val content: ContentRepository? = null,
    private val lowRam: Boolean = false,
) : ViewModel() {

    // ---- Estado de Compose observado ----
    var loading by mutableStateOf(true); private set
    var errorMsg by mutableStateOf(""); private set

    var categories by mutableStateOf<List<HomeCategory>>(emptyList()); private set
    var selectedCatId by mutableStateOf(HomeCategory.TOP_ID); private set
    /** Canales de la categoría seleccionada. */
    var channels by mutableStateOf<List<LiveChannel>>(emptyList()); private set

    // EPG por canal (now/next) y TMDB por canal — mapas observados por Compose.
    val epg = mutableStateMapOf<String, EpgInfo>()
    val art = mutableStateMapOf<String, TmdbArt>()

    /** Canal con foco. */
    var focusedChannel by mutableStateOf<LiveChannel?>(null); private set
    var previewUrl by mutableStateOf(""); private set

    // Diálogos / flags.
    var showLogoutConfirm by mutableStateOf(false)
    var showTutorial by mutableStateOf(false)
    var showAccount by mutableStateOf(false)
    var sessionEnded by mutableStateOf<SessionEndReason?>(null); private set

    // Concurrencia máxima de pedidos de EPG y de carátulas.
    private val epgSemaphore = Semaphore(3)
    private val artSemaphore = Semaphore(2)

    /** Eventos de navegación al UI (un solo consumidor). */
    private val _nav = Channel<HomeNav>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to only one collector.
     */
    val nav = _nav.receiveAsFlow()

    // ---- Modal de actualizar ----
    var showUpdateDialog by mutableStateOf(false); private set
    var updLive by mutableStateOf(UpdateRow()); private set
    var updMovies by mutableStateOf(UpdateRow()); private set
    var updSeries by mutableStateOf(UpdateRow()); private set

    // ---- Catálogo cargado ----
    private var data: HomeData? = null

    /** Branding (controla tutorial, etc.). */
    val cfg: BrandingConfig get() = brandingRepository.current ?: BrandingConfig()

    /** ¿Mostrar el botón "Tutorial"? Solo si está habilitado y hay URL. */
    val tutorialAvailable: Boolean
        get() = cfg.tutorialEnabled && !tutorialUrl().isBlank()

    private var loadJob: Job? = null
    private var updateJob: Job? = null
    private var previewJob: Job? = null
    private var catFocusJob: Job? = null
    private var epgBatchJob: Job? = null
    private var epgScreenActive = false
    private var firstBatch = true
    private var firstPreview = true

    init {
        load()
        startHeartbeat()
        startDemoTimer()
        // A tutorial left pending by a manual login opens once, through the home's own tutorial,
        // after the first load (whose check of the session would see the flag's edit).
        viewModelScope.launch {
            if (!session.pendingTutorial.first()) return@launch
            loadJob?.join()
            session.setPendingTutorial(false)
            showTutorial = tutorialAvailable
        }
        // Recarga cuando el repositorio invalida el catálogo (se ignora el valor inicial).
        viewModelScope.launch {
            // drop(1) skips the value the flow already holds, so the load started above is not
            // repeated at once.
            repo.invalidations.drop(1).collect {
                content?.invalidate()
                // Shown content is cleared before any reload, so nothing stays on screen when the emitted
                // value changes.
                clearDisplayedContent()
                if (session.credentials().isAuthenticated) load()
            }
        }
    }

    /** Cuenta el tiempo de la demo y, al agotarse, cierra sesión. */
    private fun startDemoTimer() {
        viewModelScope.launch {
            if (session.loginType.first() != "login-demo") return@launch
            val duration = session.demoDurationSeconds.first()
            val start = session.demoStartEpoch.first()
            // A non-positive duration or start means the timer never fires and the demo never
            // expires here.
            if (duration <= 0 || start <= 0L) return@launch
            // start is in ms and duration in seconds. For example, start 1_000_000, duration 600
            // and now 1_300_000 leave 300_000 ms. If that is zero or less, the session ends
            // without waiting.
            val remainingMs = (start + duration * 1000L) - System.currentTimeMillis()
            if (remainingMs > 0) delay(remainingMs)
            session.clearSession()
            clearDisplayedContent()
            repo.invalidate()
            content?.invalidate()
            sessionEnded = SessionEndReason.DEMO_EXPIRED
        }
    }

    /** Latido cada 30 s; si el Portal desactiva el dispositivo, cierra la sesión. */
    private fun startHeartbeat() {
        viewModelScope.launch {
            val code = session.activationCode.first()
            if (code.isBlank()) return@launch
            // A failed or null status keeps the loop going. Only an explicit "deactivated" ends
            // the session.
            while (true) {
                delay(30_000)
                val status = runCatching {
                    brandingRepository.api.deviceStatus(AppConfig.apiKey, code).status
                }.getOrNull()
                if (status == "deactivated") {
                    // The catalog is cleared before the session so the outgoing user's data is not
                    // painted again.
                    clearDisplayedContent()
                    session.clearSession()
                    break
                }
            }
            // This is reached only after the break above.
            repo.invalidate()
            content?.invalidate()
            sessionEnded = SessionEndReason.DEACTIVATED
        }
    }

    /** El usuario cerró el aviso de fin de sesión; volvemos al login. */
    fun onSessionEndedDismissed() {
        sessionEnded = null
        viewModelScope.launch { _nav.send(HomeNav.ToLogin) }
    }

    /** Recarga el catálogo. */
    fun reload() { load() }

    // MARK: - Actualizar

    /** Abre el modal y lanza la actualización, salvo que ya haya una en curso. */
    fun startUpdate() {
        showUpdateDialog = true
        // Calling again while an update runs only reopens the dialog to show its progress.
        if (updateJob?.isActive == true) return
        // Stops load, category and preview work so they do not apply results while the update
        // replaces the catalog.
        loadJob?.cancel()
        catFocusJob?.cancel()
        previewJob?.cancel()
        updLive = UpdateRow()
        updMovies = UpdateRow()
        updSeries = UpdateRow()
        updateJob = viewModelScope.launch {
            try {
                brandingRepository.load()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops, and only other failures are
                // ignored.
                throw e
            } catch (e: Exception) {
                // Branding refresh failures are ignored
            }
            // Live TV
            launch { loadCachedCatalog() }
            // Películas
            launch { refreshMovies() }
            // Series
            launch { refreshSeries() }
            // EPG de los canales visibles
            launch {
                // kickEpg cancels any earlier batch, and does nothing unless the EPG screen is
                // active.
                kickEpg(channels.take(8), 0L)
            }
        }
    }

    fun dismissUpdateDialog() {
        showUpdateDialog = false
    }

    /**
     * Muestra el catálogo cacheado del provider activo. Solo muestra el mensaje
     * de error si tampoco hay datos cargados.
     */
    private suspend fun loadCachedCatalog() {
        try {
            val c = repo.loadCached(cfg, true)
            applyCatalog(c)
            updLive = UpdateRow(UpdateRowState.DONE, c.allChannels.size)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not reported as a failed load.
            throw e
        } catch (_: Exception) {
            updLive = UpdateRow(UpdateRowState.ERROR)
            loading = false
            // Keeps loaded data on screen; the message appears only when nothing is loaded.
            if (data == null) {
                errorMsg = "No se pudo cargar la lista de canales.\nVerifica tu conexión."
            }
        }
    }

    private suspend fun refreshMovies() {
        try {
            // If content is null, requireNotNull throws and the row shows ERROR.
            val snapshot = requireNotNull(content).refresh("movies")
            updMovies = UpdateRow(UpdateRowState.DONE, snapshot.items.size)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled update does not show its row as
            // ERROR.
            throw e
        } catch (_: Exception) {
            updMovies = UpdateRow(UpdateRowState.ERROR)
        }
    }

    private suspend fun refreshSeries() {
        try {
            val snapshot = requireNotNull(content).refresh("series")
            updSeries = UpdateRow(UpdateRowState.DONE, snapshot.items.size)
        } catch (e: CancellationException) {
            // Cancellation propagates instead of marking the series row as ERROR.
            throw e
        } catch (_: Exception) {
            updSeries = UpdateRow(UpdateRowState.ERROR)
        }
    }

    // MARK: - Carga

    /** Carga categorías+canales. Pinta YA si hay caché y refresca en silencio contra el Portal. */
    private fun load() {
        loadJob?.cancel()
        // The spinner shows only while there is no catalog yet. Later reloads keep the current one
        // visible.
        loading = data == null
        errorMsg = ""
        loadJob = viewModelScope.launch {
            try {
                // 1) Caché de disco si aún no hay catálogo; 2) catálogo del Portal.
                if (data == null) repo.diskCached()?.let { applyCatalog(it) }
                applyCatalog(repo.loadCached(cfg, true))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (data == null) {
                    errorMsg = "No se pudo cargar la lista de canales.\nVerifica tu conexión."
                }
            } finally {
                // Only a load that was not cancelled clears the spinner. A cancelled one has been
                // replaced by a newer load, which owns the flag.
                if (coroutineContext[Job]?.isActive == true) loading = false
            }
        }
    }

    private fun applyCatalog(result: HomeData) {
        val hadData = data != null
        data = result
        categories = result.categories
        // The selected category is kept across refreshes unless it disappeared from the new
        // catalog.
        if (!hadData || categories.none { it.id == selectedCatId }) selectedCatId = result.defaultCategoryId
        channels = if (selectedCatId == HomeCategory.TOP_ID) result.topChannels
            else result.allChannels.filter { it.catId == selectedCatId }
        val keepId = focusedChannel?.id
        val next = result.allChannels.firstOrNull { it.id == keepId }
        // Uses the refreshed instance with the same id. If it is gone, the old channel stays
        // focused.
        focusedChannel = next ?: focusedChannel
        loading = false
        errorMsg = ""
        // Starts a preview only when none is shown and none is pending.
        if (previewUrl.isBlank() && (previewJob == null || previewJob?.isActive != true)) {
            channels.firstOrNull()?.let {
                onChannelFocused(it, if (lowRam) 1000L else 400L)
            }
            firstPreview = false
        }
        // The first batch is small (8), later ones take 24.
        kickEpg(channels.take(if (firstBatch) 8 else 24))
        firstBatch = false
    }

    /** Limpia el catálogo mostrado y cancela trabajos: no pintar el catálogo del usuario saliente. */
    private fun clearDisplayedContent() {
        loadJob?.cancel()
        updateJob?.cancel()
        previewJob?.cancel()
        catFocusJob?.cancel()
        epgBatchJob?.cancel()
        data = null
        categories = emptyList()
        channels = emptyList()
        focusedChannel = null
        previewUrl = ""
        epg.clear()
        art.clear()
        loading = false
        showUpdateDialog = false
        firstBatch = true
        // Reset so the next session starts with the short first batch and first-preview delay.
        firstPreview = true
    }

    /** Selecciona categoría y refresca canales + preview. */
    fun selectCategory(catId: String) {
        val d = data ?: return
        // Unknown ids are ignored and the current category stays.
        if (d.categories.none { it.id == catId }) return
        selectedCatId = catId
        channels = if (catId == HomeCategory.TOP_ID) d.topChannels else d.allChannels.filter { it.catId == catId }
        val first = channels.firstOrNull()
        kickEpg(channels.take(if (firstBatch) 8 else 24))
        if (first != null) {
            // The first preview waits 400 ms (1000 ms on low RAM), later category switches wait
            // 900 ms.
            onChannelFocused(first, if (firstPreview) (if (lowRam) 1000L else 400L) else 900L)
            firstPreview = false
        }
        firstBatch = false
    }

    /**
     * Activa el refresco de EPG y vuelve a pedir solo los canales (foco + primeros 8) con caché
     * caducada o sin cachear; si todo sigue vigente no toca el caché.
     */
    fun refreshDueEpg() {
        epgScreenActive = true
        if (epgBatchJob?.isActive == true || data == null) return
        val now = System.currentTimeMillis() / 1000
        val seen = HashSet<String>()
        // The focused channel comes first. seen.add returns false for repeats, so a channel is
        // checked once, and at most 8 are requested.
        val due = (listOfNotNull(focusedChannel) + channels.take(8))
            .filter { seen.add(it.id) }
            .filter { val e = epg[it.id]; e == null || e.needsRefresh(now) }
            .take(8)
        // Refreshes skip artwork and run without delay.
        if (due.isNotEmpty()) kickEpg(due, 0L, false)
    }

    /** Desactiva el refresco de EPG y cancela el lote en curso. */
    fun stopEpgRefresh() {
        epgScreenActive = false
        epgBatchJob?.cancel()
    }

    private fun kickEpg(list: List<LiveChannel>, deferMs: Long = 1500L, includeArtwork: Boolean = true) {
        // The old batch is cancelled even when inactive, so stopping the screen also drops pending
        // work.
        epgBatchJob?.cancel()
        if (!epgScreenActive) return
        epgBatchJob = viewModelScope.launch {
            // No EPG request starts until deferMs has passed.
            delay(deferMs)
            list.forEachIndexed { index, channel ->
                val epgCached = epg[channel.id]
                // A missing or stale entry gets the full job, which also handles artwork. A fresh
                // entry only fetches missing artwork for the first ART_LIMIT channels. The semaphores
                // allow at most 3 EPG and 2 artwork requests at a time.
                if (epgCached == null || epgCached.needsRefresh()) {
                    launch { kickEpgEntry(includeArtwork, index, channel) }
                } else if (includeArtwork && index < ART_LIMIT && !art.containsKey(channel.id)) {
                    launch { kickEpgArt(channel) }
                }
            }
        }
    }

    private suspend fun kickEpgEntry(includeArtwork: Boolean, index: Int, channel: LiveChannel) {
        epgSemaphore.withPermit {
            val existing = epg[channel.id]
            if (existing == null || existing.needsRefresh()) {
                // A failed request leaves the previous entry in place.
                val entry = runCatching { repo.fetchEpg(channel.id) }.getOrNull() ?: return@withPermit
                // A changed or first-seen title drops this channel's cached artwork so it is
                // searched again.
                if (epg[channel.id]?.title != entry.title) art.remove(channel.id)
                epg[channel.id] = entry
            }
        }
        // Artwork is only prefetched for the first ART_LIMIT channels
        if (!includeArtwork || index >= ART_LIMIT) return
        // Artwork already cached for this channel is never searched again.
        if (art.containsKey(channel.id)) return
        kickEpgArt(channel)
    }

    private suspend fun kickEpgArt(channel: LiveChannel) {
        artSemaphore.withPermit {
            val title = epg[channel.id]?.title.orEmpty()
            // A blank or missing title ends here without a search, and the permit is still
            // released.
            if (title.isBlank()) return
            val found = runCatching { tmdb.searchArt(title) }.getOrNull()
            if (found != null) art[channel.id] = found
        }
    }

    /** Espera 400 ms de foco antes de cambiar de categoría. */
    fun onCategoryFocused(catId: String) {
        // Refocusing the current category does nothing. Otherwise a new focus within 400 ms
        // replaces the pending switch.
        if (catId == selectedCatId) return
        catFocusJob?.cancel()
        catFocusJob = viewModelScope.launch {
            delay(400)
            selectCategory(catId)
        }
    }

    fun onChannelFocused(ch: LiveChannel, previewDelayMs: Long = 400) {
        focusedChannel = ch
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            // If the job is cancelled during the delay, previewUrl keeps its previous value.
            delay(previewDelayMs)
            previewUrl = ch.url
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
            clearDisplayedContent()
            repo.invalidate()
            content?.invalidate()
            _nav.send(HomeNav.ToLogin)
        }
    }

    /** URL del tutorial: la específica si está cargada, si no la del intro. */
    fun tutorialUrl(): String {
        val vid = cfg.tutorialVideo
        return if (vid.isNotBlank()) vid else cfg.introVideo
    }

    /** True cuando las 3 cards terminaron. */
    val updateFinished: Boolean
        get() = updLive.state != UpdateRowState.LOADING &&
            updMovies.state != UpdateRowState.LOADING &&
            updSeries.state != UpdateRowState.LOADING
}
