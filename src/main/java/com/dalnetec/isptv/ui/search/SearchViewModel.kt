/*
 * Runs a debounced, case-insensitive name search over live channels, movies and series, and
 * publishes the matches as Compose state. Each call to onQueryChange cancels the previous search
 * job, so only the latest query's coroutine writes results. Channels are filtered first; movies
 * and series are searched only when the branding config enables them. A failed load counts as no
 * matches for that group.
 */
package com.dalnetec.isptv.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Búsqueda global simple sobre canales, películas y series. */
class SearchViewModel(
    private val homeRepo: HomeRepository,
    private val contentRepo: ContentRepository,
    private val brandingRepository: BrandingRepository,
) : ViewModel() {

    /**
     * Re-read on every access, and falls back to a default config when the repository has none
     * yet.
     */
    private val cfg: BrandingConfig get() = brandingRepository.current ?: BrandingConfig()

    var query by mutableStateOf("")
        private set
    var liveResults by mutableStateOf<List<LiveChannel>>(emptyList()); private set
    var movieResults by mutableStateOf<List<CatalogItem>>(emptyList()); private set
    var seriesResults by mutableStateOf<List<CatalogItem>>(emptyList()); private set

    private var searchJob: Job? = null

    fun onQueryChange(value: String) {
        query = value
        searchJob?.cancel()
        // Queries shorter than two characters clear all results without searching. The length is
        // checked before trimming, so " a" still searches for "a".
        if (value.length < 2) {
            liveResults = emptyList(); movieResults = emptyList(); seriesResults = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // A keystroke within 350 ms cancels this job during the delay, so loading starts only
            // after the user pauses.
            delay(350) // debounce
            val q = value.trim().lowercase()
            val channels = runCatching { homeRepo.loadCached(cfg).allChannels }.getOrDefault(emptyList())
            // A search cancelled while loading stops here instead of showing the failure as no matches.
            ensureActive()
            // Substring match on lowercased names, keeping at most 30 matches in list order.
            liveResults = channels.filter { it.name.lowercase().contains(q) }.take(30)
            if (cfg.moviesEnabled) {
                val movies = runCatching { contentRepo.items("movies") }.getOrDefault(emptyList())
                ensureActive()
                movieResults = movies.filter { it.name.lowercase().contains(q) }.take(30)
            }
            if (cfg.seriesEnabled) {
                val series = runCatching { contentRepo.items("series") }.getOrDefault(emptyList())
                ensureActive()
                seriesResults = series.filter { it.name.lowercase().contains(q) }.take(30)
            }
        }
    }

    /**
     * Also true before any search and while the query is too short.
     */
    val nothingFound get() = liveResults.isEmpty() && movieResults.isEmpty() && seriesResults.isEmpty()
}
