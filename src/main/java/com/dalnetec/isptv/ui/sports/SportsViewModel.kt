package com.dalnetec.isptv.ui.sports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.SportsLeague
import com.dalnetec.isptv.data.sports.SportsEvent
import com.dalnetec.isptv.data.sports.SportsRepository
import kotlinx.coroutines.launch

/**
 * Deportes: carga las ligas (pestañas) de la configuración deportiva y los eventos de la liga seleccionada.
 */
class SportsViewModel(
    private val repo: SportsRepository,
    private val brandingRepository: BrandingRepository,
) : ViewModel() {

    var loading by mutableStateOf(true); private set
    var tabs by mutableStateOf<List<SportsLeague>>(emptyList()); private set
    var selectedLeagueId by mutableStateOf("live"); private set
    var events by mutableStateOf<List<SportsEvent>>(emptyList()); private set

    init {
        viewModelScope.launch {
            // A null config still yields the "live" tab on its own.
            val cfg = repo.config()
            // Pestaña "EN VIVO" (siempre primera) + las ligas del panel, sin duplicados por id.
            val all = listOf(SportsLeague("live", "EN VIVO")) + (cfg?.leagues ?: emptyList())
            // distinctBy keeps the first entry per id, so a panel league with id "live" is dropped
            // and the built-in tab stays first.
            tabs = all.distinctBy { it.leagueId }
            selectLeague("live")
        }
    }

    /**
     * Never null: falls back to a default BrandingConfig when none is current.
     */
    val cfg get() = brandingRepository.current ?: BrandingConfig()

    fun selectLeague(id: String) {
        selectedLeagueId = id
        // Set before launching so the spinner shows while the fetch runs.
        loading = true
        viewModelScope.launch {
            val fetched = if (id == "live") repo.liveNow() else repo.events(id)
            // A slower fetch for a league no longer selected is dropped.
            if (id != selectedLeagueId) return@launch
            events = fetched
            loading = false
        }
    }
}
