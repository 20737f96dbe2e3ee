/*
 * Backs the details screen for one movie or series and lets the user step through the surrounding
 * catalog entries with next and prev. The repository supplies the catalog and per-item info, the
 * session store supplies resume positions and My List membership, and the TMDB repository fills in
 * missing art and cast. Each item load cancels the previous one, resets every screen field, and
 * then fills them in layers: catalog values first, detailed info next, then resume state, and TMDB
 * last. Playback updates from the session re-run the resume lookup for whichever item is shown.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.prefs.MyListItem
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.CastMember
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import com.dalnetec.isptv.data.xtream.asText
import com.dalnetec.isptv.ui.grid.GridViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class DetailsViewModel(
    private val repo: ContentRepository,
    private val session: SessionStore,
    private val tmdb: TmdbRepository,
    private val type: String,          // movies | series
    initialId: String,
    private val catId: String,
) : ViewModel() {

    // navigation context
    private var catalog: List<CatalogItem> = emptyList()
    /**
     * Position of currentId within catalog; next and prev move it and load the entry there.
     */
    private var index = 0
    /**
     * Holds the running item load so the next loadItem can cancel it before its results overwrite
     * the new item.
     */
    private var loadJob: Job? = null

    // item
    var currentId by mutableStateOf(initialId); private set
    var loading by mutableStateOf(true); private set
    var title by mutableStateOf(""); private set
    var poster by mutableStateOf(""); internal set     // poster url
    var backdrop by mutableStateOf(""); internal set
    var plot by mutableStateOf(""); private set
    var cast by mutableStateOf(""); private set
    var director by mutableStateOf(""); private set
    var genre by mutableStateOf(""); private set
    var year by mutableStateOf(""); private set
    var duration by mutableStateOf(""); private set
    var ratingText by mutableStateOf(""); private set
    var movieExt by mutableStateOf("mp4"); private set

    // resume / mylist
    var resumeMs by mutableStateOf(0L); private set
    /**
     * Episode to resume in a series, looked up by id across all seasons; movies leave it null.
     */
    var resumeEpisode by mutableStateOf<EpisodeUi?>(null); private set
    var inMyList by mutableStateOf(false); private set

    // cast members from TMDB
    var castMembers by mutableStateOf<List<CastMember>>(emptyList()); internal set

    // series
    var seasons by mutableStateOf<List<String>>(emptyList()); private set
    var selectedSeason by mutableStateOf(""); private set
    var episodes by mutableStateOf<List<EpisodeUi>>(emptyList()); private set
    /**
     * Episodes keyed by the season labels returned by the repository; selectSeason and
     * refreshResume read from it.
     */
    private var episodesBySeason: Map<String, List<EpisodeUi>> = emptyMap()

    /**
     * The first loadItem happens inside loadCatalog's coroutine, after the catalog is resolved, so
     * the index starts out correct.
     */
    init {
        loadCatalog()
        observePlaybackChanges()
    }

    private fun loadCatalog() {
        viewModelScope.launch {
            // A failed fetch gives an empty catalog; the item still loads, but next and prev then
            // have nowhere to move.
            val raw = runCatching { repo.items(type) }.getOrDefault(emptyList())
            catalog = when {
                // Continue watching: items in watch history order
                catId == GridViewModel.CW_ID -> {
                    // Order follows the watch history, and history ids missing from the fetched
                    // items are dropped.
                    val hist = session.watchHistory(type).first()
                    hist.mapNotNull { id -> raw.find { it.id == id } }
                }

                // No category filter
                catId.isBlank() || catId == "ALL" -> raw
                else -> raw.filter { it.categoryId == catId }
            }
            // An id missing from the catalog gives -1, which is clamped to 0 so next and prev
            // start from the first entry.
            index = catalog.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
            loadItem(currentId)
        }
    }

    /**
     * Bounds-checked on both ends; with 3 entries at index 2, next does nothing.
     */
    fun next() { if (index < catalog.size - 1) { index++; loadItem(catalog[index].id) } }
    fun prev() { if (index > 0) { index--; loadItem(catalog[index].id) } }

    fun selectSeason(season: String) {
        selectedSeason = season
        // A season with no entry in the map shows an empty episode list.
        episodes = episodesBySeason[season] ?: emptyList()
    }

    /**
     * Hands [cb] the episode numbered [number] in the selected season, or null when the season
     * has no such episode.
     */
    fun watchEpisode(number: String, cb: (EpisodeUi?) -> Unit) {
        cb(episodes.firstOrNull { it.number == number })
    }

    fun toggleMyList() {
        viewModelScope.launch {
            val entry = MyListItem(
                id = currentId,
                type = myListType(),
                name = title,
                icon = poster,
                ext = movieExt,
            )
            // inMyList takes the Boolean that the session store returns for the toggle.
            inMyList = session.toggleMyList(entry)
        }
    }

    /**
     * Clears every field first so the previous item's data never shows while the new one loads.
     */
    private fun loadItem(id: String) {
        // Anile aktyalizasyon anvan an
        loadJob?.cancel()

        currentId = id
        loading = true
        title = ""; poster = ""; backdrop = ""; plot = ""; cast = ""; director = ""; genre = ""
        year = ""; duration = ""; ratingText = ""; movieExt = "mp4"
        resumeMs = 0L; resumeEpisode = null; inMyList = false
        castMembers = emptyList()
        seasons = emptyList(); selectedSeason = ""; episodes = emptyList(); episodesBySeason = emptyMap()

        loadJob = viewModelScope.launch {
            // Catalog values appear first; loadMovie or loadSeries then overwrite any fields the
            // detailed info provides.
            catalog.firstOrNull { it.id == id }?.let { c ->
                title = c.name; poster = c.icon; year = c.year; genre = c.genre
                ratingText = ratingLabel(c.rating); movieExt = c.ext
            }
            if (type == "movies") loadMovie(id) else loadSeries(id)
            inMyList = session.myList.first().any { it.id == id && it.type == myListType() }
            // Runs after loadSeries because the resume episode is looked up in episodesBySeason.
            refreshResume()
            // Cleared before the TMDB lookups, so the screen does not wait on them.
            loading = false

            // Fill in backdrop/poster from TMDB when missing, then load cast members
            if (title.isNotBlank()) {
                // A child of loadJob, so cancelling the item load also stops these lookups.
                launch {
                    // Backdrop/poster only when Xtream gave no backdrop
                    if (backdrop.isBlank()) {
                        val art = tmdb.searchArt(title)
                        if (art != null) {
                            if (art.backdrop.isNotBlank()) backdrop = art.backdrop
                            if (poster.isBlank() && art.poster.isNotBlank()) poster = art.poster
                        }
                    }
                    // Replaces castMembers with whatever the search returns, even an empty list.
                    castMembers = tmdb.searchCast(title)
                }
            }
        }
    }

    /**
     * Reads saved positions under keys "ep-<episodeId>" for episodes and "vod-<id>" for movies.
     */
    internal suspend fun refreshResume() {
        val snapshot = currentId
        if (type != "movies") {
            val r = session.seriesResume(snapshot)
            val ep = r?.let { resume -> episodesBySeason.values.flatten().find { it.id == resume.episodeId } }
            val pos = ep?.let { session.getPosition("ep-${it.id}") } ?: 0L
            // Only apply if the same item is still shown
            if (currentId == snapshot) {
                resumeEpisode = ep
                resumeMs = pos
            }
        } else {
            val pos = session.getPosition("vod-$snapshot")
            if (currentId == snapshot) resumeMs = pos
        }
    }

    /**
     * Each update from the session triggers refreshResume for the current item.
     */
    private fun observePlaybackChanges() {
        viewModelScope.launch {
            session.playbackUpdates.collect {
                // Chak fwa yon pozisyon ranpòte, nou tire dènye eta rezime a soti nan nivo ki pi ba a
                refreshResume()
            }
        }
    }

    private suspend fun loadMovie(id: String) {
        // With no info, the catalog values set in loadItem stay in place.
        val info = repo.vodInfo(id) ?: return
        info.movieData?.let {
            if (it.name.isNotBlank()) title = it.name
            it.containerExtension?.takeIf { e -> e.isNotBlank() }?.let { ext -> movieExt = ext }
        }
        info.info?.let {
            it.plot?.let { p -> plot = p }
            it.cast?.let { c -> cast = c }
            it.director?.let { d -> director = d }
            it.genre?.let { g -> genre = g }
            it.movieImage?.takeIf { s -> s.isNotBlank() }?.let { img -> poster = img }
            if (it.durationText.isNotBlank()) duration = it.durationText
            // Keeps the year from a date such as "2019-05-01", giving "2019"; shorter texts leave
            // the catalog year.
            if (it.releaseDateText.length >= 4) year = it.releaseDateText.take(4)
            ratingText = ratingLabel(it.rating.asText())
            // A missing backdrop gives "", which lets the TMDB lookup in loadItem supply one.
            backdrop = firstBackdrop(it.backdropPath)
        }
    }

    private suspend fun loadSeries(id: String) {
        val info = repo.seriesInfo(id) ?: return
        info.info?.let {
            if (it.name.isNotBlank()) title = it.name
            it.plot?.let { p -> plot = p }
            it.cast?.let { c -> cast = c }
            it.director?.let { d -> director = d }
            it.genre?.let { g -> genre = g }
            it.cover?.takeIf { s -> s.isNotBlank() }?.let { c -> poster = c }
            if (it.releaseDateText.length >= 4) year = it.releaseDateText.take(4)
            ratingText = ratingLabel(it.rating.asText())
            backdrop = firstBackdrop(it.backdropPath)
        }
        val eps = info.episodes ?: emptyMap()
        // A blank episode number becomes "?", and a missing extension becomes "mp4".
        episodesBySeason = eps.mapValues { (_, list) ->
            list.map { e ->
                EpisodeUi(
                    id = e.id,
                    number = e.episodeNum.asText().ifBlank { "?" },
                    title = e.title,
                    plot = e.info?.plot ?: "",
                    image = e.info?.movieImage ?: "",
                    duration = e.info?.durationText ?: "",
                    ext = e.containerExtension ?: "mp4",
                )
            }
        }
        // Sorts seasons numerically, so keys "10","2","1" become "1","2","10"; non-numeric keys
        // count as 0 and sort first.
        seasons = episodesBySeason.keys.sortedBy { it.toIntOrNull() ?: 0 }
        // With no seasons, the empty label selects an empty episode list.
        selectSeason(seasons.firstOrNull() ?: "")
    }

    /**
     * Any type other than "movies" maps to "series".
     */
    private fun myListType(): String = if (type == "movies") "movie" else "series"

    /**
     * "7.5" becomes "★ 7.5"; blank or "0" gives no label.
     */
    private fun ratingLabel(r: String): String = if (r.isNotBlank() && r != "0") "★ $r" else ""

    /**
     * An array yields its first element as text, a primitive yields its own text, and null or an
     * object yields "".
     */
    private fun firstBackdrop(el: JsonElement?): String = when (el) {
        is JsonArray -> el.firstOrNull()?.asText() ?: ""
        is JsonPrimitive -> el.asText()
        else -> ""
    }
}
