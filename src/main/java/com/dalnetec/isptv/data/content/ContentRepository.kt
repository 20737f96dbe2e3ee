/*
 * Serves movie and series catalogs and playback URLs from an Xtream-style panel for the signed-in
 * account. The core is snapshot: it reads the credentials and invalidation epoch before taking the
 * mutex. Under the mutex, on the IO dispatcher, it confirms both are still current, then returns
 * or rebuilds the cached snapshot for that type. invalidate bumps the epoch, so the next call
 * refetches and fetches already in flight are discarded. The detail and URL helpers skip the cache
 * and read credentials afresh on each call.
 */
package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.data.xtream.XtreamApi
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.XtreamSeriesInfo
import com.dalnetec.isptv.data.xtream.XtreamVodInfo
import com.dalnetec.isptv.data.xtream.asText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fetches categories/items in parallel (async — two round trips, not two
 * sequential ones) and caches per content type for this process. Snapshots are
 * scoped to the active session account so credential changes or re-login never
 * leak one IPTV panel's catalog into another session.
 */
class ContentRepository(private val session: SessionStore) {

    /**
     * owner, cache and cachedEpoch change only inside gate. cachedEpoch starts at -1, so the first
     * call never matches epoch 0.
     */
    private var owner: SessionCredentials? = null
    private val gate = Mutex()
    private val cache = mutableMapOf<String, CatalogSnapshot>()
    private val epoch = AtomicInteger(0)
    private var cachedEpoch = -1
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision
    private val _invalidations = MutableStateFlow(0)
    val invalidations: StateFlow<Int> = _invalidations

    private suspend fun api(): Pair<XtreamApi, Triple<String, String, String>> =
        session.credentials().let { (s, u, p) -> XtreamClient.api(s) to Triple(s, u, p) }

    suspend fun categories(type: String, force: Boolean = false): List<HomeCategory> =
        snapshot(type, force).categories

    suspend fun items(type: String, force: Boolean = false): List<CatalogItem> =
        snapshot(type, force).items

    suspend fun refresh(type: String): CatalogSnapshot = snapshot(type, force = true)

    suspend fun snapshot(type: String, force: Boolean = false): CatalogSnapshot {
        // Only these two keys are accepted; any other type throws IllegalArgumentException.
        require(type == "movies" || type == "series")
        val requestedCreds = session.credentials()
        check(requestedCreds.isAuthenticated) { "No active session" }
        // Captured before waiting on gate, so an invalidate that lands while this call is queued
        // makes requireCurrent throw instead of serving stale data.
        val requestedEpoch = epoch.get()
        return gate.withLock { withContext(Dispatchers.IO) {
            requireCurrent(requestedCreds, requestedEpoch)
            val (server, user, pass) = requestedCreds
            val api = XtreamClient.api(server)
            // Clears both types at once. Example: "movies" cached at epoch 0, then invalidate sets
            // epoch 1, and the next call sees 1 != 0 and empties the whole map.
            if (requestedCreds != owner || cachedEpoch != requestedEpoch) {
                cache.clear(); owner = requestedCreds; cachedEpoch = requestedEpoch
            }
            // force bypasses the cached entry but leaves it in place until the new snapshot
            // replaces it.
            cache[type]?.takeUnless { force }?.let { return@withContext it }
            // Hidden lists are read only when fetching, so later changes reach a cached snapshot
            // only after force or invalidate.
            val hidden = if (type == "series") session.hiddenSeries.first() else session.hiddenMovies.first()
            // If either request fails, coroutineScope cancels the other and rethrows, so nothing
            // is cached.
            val snapshot = coroutineScope {
                val catDeferred = async {
                    api.categories(user, pass, if (type == "movies") "get_vod_categories" else "get_series_categories")
                }
                val itemsDeferred = async {
                    api.streams(user, pass, if (type == "movies") "get_vod_streams" else "get_series")
                }
                // Categories with blank ids are dropped, and only the first entry per id is kept.
                val categories = catDeferred.await()
                    .filter { it.categoryId.isNotBlank() && !categoryIsHidden(hidden, it.categoryId) }
                    .map { HomeCategory(it.categoryId, it.categoryName) }
                    .distinctBy { it.id }
                val items = itemsDeferred.await().mapNotNull { d ->
                    val id = d.streamId.asText().ifBlank { d.seriesId.asText() }
                    val cat = d.categoryId ?: ""
                    if (id.isBlank() || categoryIsHidden(hidden, cat)) return@mapNotNull null
                    CatalogItem(
                        id = id, name = d.name,
                        icon = d.streamIcon ?: d.cover ?: "",
                        ext = d.containerExtension ?: "mp4",
                        categoryId = cat,
                        year = d.year.asText().ifBlank { d.releaseDateText.take(4) },
                        rating = d.rating.asText(),
                        genre = d.genre ?: "",
                    )
                }.distinctBy { it.id }
                val sort = session.sort.first()
                // Any other sort value orders by numeric id, newest first. Non-numeric ids count
                // as 0, so ids "12", "7", "x" sort as 12, 7, x.
                val sorted = if (sort == "name") items.sortedBy { it.name.lowercase() } else items.sortedByDescending { it.id.toLongOrNull() ?: 0L }
                CatalogSnapshot(categories, sorted)
            }
            // Checked again after the network work, so a re-login or invalidate during the fetch
            // discards the result instead of caching it.
            requireCurrent(requestedCreds, requestedEpoch)
            cache[type] = snapshot
            // revision advances only when a fresh snapshot is stored, never on a cache hit.
            _revision.value += 1
            snapshot
        } }
    }

    private suspend fun requireCurrent(credentials: SessionCredentials, requestEpoch: Int) {
        currentCoroutineContext().ensureActive()
        if (requestEpoch != epoch.get() || credentials != session.credentials()) {
            throw IllegalStateException("Session or catalog changed")
        }
    }

    /**
     * Does not take gate, so it can run while a fetch holds the lock; that fetch then fails its
     * second currency check.
     */
    fun invalidate() { _invalidations.value = epoch.incrementAndGet() }

    suspend fun vodInfo(vodId: String): XtreamVodInfo? = api().let { (api, c) ->
        val (_, user, pass) = c
        // Cancellation is rethrown so the caller's coroutine still stops; any other failure yields
        // null.
        try { api.vodInfo(user, pass, vodId) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }

    suspend fun seriesInfo(seriesId: String): XtreamSeriesInfo? = api().let { (api, c) ->
        val (_, user, pass) = c
        try { api.seriesInfo(user, pass, seriesId) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }

    suspend fun movieUrl(id: String, ext: String): String =
        api().second.let { (s, u, p) -> StreamUrls.movie(s, u, p, id, ext.ifBlank { "mp4" }) }

    suspend fun episodeUrl(id: String, ext: String): String =
        api().second.let { (s, u, p) -> StreamUrls.episode(s, u, p, id, ext.ifBlank { "mp4" }) }

    /**
     * An "all" entry hides every category, including items with no category.
     */
    private fun categoryIsHidden(hidden: List<String>, categoryId: String): Boolean =
        "all" in hidden || categoryId in hidden
}
