/*
 * Persists one account's session, settings, playback positions, "continue watching" lists, my list
 * and hidden ids in a single Preferences DataStore, storing every collection as a JSON string.
 * Reads are flows mapped from the store's data stream with defaults for missing keys, and writes
 * are edit transactions that decode, modify and re-encode. Per-account state is tied to the
 * server, user and password triple: saveSession wipes it when the triple changes, and
 * recordPlaybackProgress drops a write whose owner no longer matches. Progress writes can also be
 * queued on an unbounded channel that one IO coroutine drains in send order.
 */
package com.dalnetec.isptv.data.prefs

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate builds the store once and returns that same instance for every Context, so all
 * readers and writers here share one file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    // With unlimited capacity, trySend never suspends and never fails for a full buffer while the
    // channel is open.
    private val progressWrites = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    // SupervisorJob keeps a failing child from cancelling the scope, and IO suits the disk writes
    // done by edit.
    private val progressScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        progressScope.launch {
            // Each write is awaited before the next is received, so queued progress edits never
            // overlap and run in the order they were sent.
            for (write in progressWrites) {
                try {
                    write()
                } catch (cancel: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope ends the loop instead
                    // of being logged and skipped.
                    throw cancel
                } catch (_: Exception) {
                    // Any other failure is logged and that event is lost, but the loop keeps
                    // draining later writes.
                    Log.w("LIFETV", "No se pudo guardar el progreso local")
                }
            }
        }
    }

    // Cola que serializa las escrituras de progreso local: es FIFO y el
    // colector es único, así el último evento encolado es el último en
    // escribirse.
    fun queuePlaybackProgress(
        owner: SessionCredentials,
        type: String,
        id: String,
        seriesId: String,
        ext: String,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean = false
    ) {
        // The lambda captures the arguments now, but recordPlaybackProgress runs later and checks
        // owner against the credentials stored at that moment.
        progressWrites.trySend {
            recordPlaybackProgress(owner, type, id, seriesId, ext, positionMs, durationMs, completed)
        }
    }

    // These flows have no distinctUntilChanged, so they re-emit on every change to the store, not
    // only when their own key changes.
    val user = context.dataStore.data.map { it[Keys.USER].orEmpty() }
    val pass = context.dataStore.data.map { it[Keys.PASS].orEmpty() }
    val serverUrl = context.dataStore.data.map { it[Keys.SERVER_URL].orEmpty() }
    val activationCode = context.dataStore.data.map { it[Keys.ACTIVATION_CODE].orEmpty() }
    val loginType = context.dataStore.data.map { it[Keys.LOGIN_TYPE].orEmpty() }
    val streamFormat = context.dataStore.data.map { it[Keys.STREAM_FORMAT].orEmpty() }
    val sort = context.dataStore.data.map { it[Keys.SORT].orEmpty() }
    // Maps stored preferences to the lock PIN, falling back to "0000" when none is set.
    val lockPin = context.dataStore.data.map { it[Keys.LOCK_PIN] ?: "0000" }
    // Maps stored preferences to the player type, falling back to "internal" when none is set.
    val playerType = context.dataStore.data.map { it[Keys.PLAYER_TYPE] ?: "internal" }
    // A missing duration defaults to 60 * 60 = 3600 seconds.
    val demoDurationSeconds = context.dataStore.data.map { it[Keys.DEMO_DURATION_SEC] ?: 60 * 60 }
    // 0L means no start was ever stamped; setDemoTimer writes milliseconds, while the duration is
    // kept in seconds.
    val demoStartEpoch = context.dataStore.data.map { it[Keys.DEMO_START_EPOCH] ?: 0L }
    val pendingTutorial = context.dataStore.data.map { it[Keys.TUTORIAL_PENDING] ?: false }
    // Values written through setScreenMargin are always within 0..8.
    val screenMargin = context.dataStore.data.map { it[Keys.SCREEN_MARGIN] ?: 0 }
    /**
     * A value of null means the margin was never set, unlike screenMargin, which reports 0.
     */
    val screenMarginRaw = context.dataStore.data.map { it[Keys.SCREEN_MARGIN] }

    // ignoreUnknownKeys lets stored JSON with extra fields still decode into MyListItem and
    // SeriesResume.
    private val json = Json { ignoreUnknownKeys = true }

    val myList = context.dataStore.data.map { prefs -> decode(prefs[Keys.MY_LIST], emptyList<MyListItem>()) }
    // Emits the raw positions JSON, and distinctUntilChanged mutes emissions caused by edits to
    // unrelated keys.
    val playbackUpdates = context.dataStore.data
        .map { prefs -> prefs[Keys.POSITIONS].orEmpty() }
        .distinctUntilChanged()

    val hiddenLive = hiddenFlow(Keys.HIDDEN_LIVE)
    val hiddenMovies = hiddenFlow(Keys.HIDDEN_MOVIES)
    val hiddenSeries = hiddenFlow(Keys.HIDDEN_SERIES)

    // Snapshot completo de credenciales (servidor + usuario + clave): el estado
    // por cuenta se amarra a este triplete, no solo al usuario.
    private fun credentials(prefs: Preferences) = SessionCredentials(
        prefs[Keys.SERVER_URL].orEmpty(),
        prefs[Keys.USER].orEmpty(),
        prefs[Keys.PASS].orEmpty()
    )

    // Takes a single snapshot of the current preferences and does not keep observing.
    suspend fun credentials(): SessionCredentials = credentials(context.dataStore.data.first())

    // Only per-account data is removed; stream format, sort, player type, screen margin, tutorial
    // and demo keys survive. Removing LOCK_PIN makes lockPin fall back to "0000".
    private fun clearAccountData(prefs: MutablePreferences) {
        listOf(
            Keys.MY_LIST,
            Keys.POSITIONS,
            Keys.CW_MOVIES,
            Keys.CW_SERIES,
            Keys.SERIES_RESUME,
            Keys.HIDDEN_LIVE,
            Keys.HIDDEN_MOVIES,
            Keys.HIDDEN_SERIES,
            Keys.LOCK_PIN
        ).forEach(prefs::remove)
    }

    suspend fun saveSession(user: String, pass: String, serverUrl: String, activationCode: String, loginType: String) {
        context.dataStore.edit { prefs ->
            if (credentials(prefs) != SessionCredentials(serverUrl, user, pass)) clearAccountData(prefs)
            prefs[Keys.USER] = user
            prefs[Keys.PASS] = pass
            prefs[Keys.SERVER_URL] = serverUrl
            prefs[Keys.ACTIVATION_CODE] = activationCode
            prefs[Keys.LOGIN_TYPE] = loginType
        }
    }

    /**
     * Begin a demo countdown: store the budget and stamp the start wall-clock time.
     */
    suspend fun setDemoTimer(durationSeconds: Int) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DEMO_DURATION_SEC] = durationSeconds
            // The start is wall-clock milliseconds, so changing the device clock shifts it.
            prefs[Keys.DEMO_START_EPOCH] = System.currentTimeMillis()
        }
    }

    /**
     * Arm or clear the pending-tutorial flag.
     */
    suspend fun setPendingTutorial(value: Boolean) = context.dataStore.edit { prefs ->
        prefs[Keys.TUTORIAL_PENDING] = value
    }

    // Drops account data, credentials and the demo timer in one transaction, leaving device
    // settings in place.
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            clearAccountData(prefs)
            prefs.remove(Keys.USER)
            prefs.remove(Keys.PASS)
            prefs.remove(Keys.SERVER_URL)
            prefs.remove(Keys.ACTIVATION_CODE)
            prefs.remove(Keys.LOGIN_TYPE)
            prefs.remove(Keys.DEMO_DURATION_SEC)
            prefs.remove(Keys.DEMO_START_EPOCH)
        }
    }

    // The value is clamped, so 12 is stored as 8 and -3 as 0.
    suspend fun setScreenMargin(value: Int) = context.dataStore.edit { prefs -> prefs[Keys.SCREEN_MARGIN] = value.coerceIn(0, 8) }

    /** Persist the stream format setting. */
    suspend fun setStreamFormat(value: String?) = context.dataStore.edit { prefs ->
        prefs[Keys.STREAM_FORMAT] = value.orEmpty()
    }

    /** Persist a single small-string setting. */
    suspend fun setSort(value: String?) = context.dataStore.edit { prefs -> prefs[Keys.SORT] = value.orEmpty() }

    // A null value is stored as "" rather than removing the key, so lockPin then emits "" instead
    // of "0000".
    suspend fun setLockPin(value: String?) = context.dataStore.edit { prefs ->
        prefs[Keys.LOCK_PIN] = value.orEmpty()
    }

    // As with the PIN, null stores "" and playerType stops falling back to "internal".
    suspend fun setPlayerType(value: String?) = context.dataStore.edit { prefs ->
        prefs[Keys.PLAYER_TYPE] = value.orEmpty()
    }

    // Devuelve true si quedó agregado; false si se quitó.
    suspend fun toggleMyList(item: MyListItem): Boolean {
        // The flag is set inside the transform and read only after edit returns, when the change
        // has been committed.
        var added = false
        context.dataStore.edit { prefs ->
            val current = decode(prefs[Keys.MY_LIST], emptyList<MyListItem>()).toMutableList()
            // An entry matches on both id and type, so the same id under two types gives two
            // entries.
            val index = current.indexOfFirst { it.id == item.id && it.type == item.type }
            added = index < 0
            // New items go to the front, and the list has no size cap.
            if (added) current.add(0, item) else current.removeAt(index)
            prefs[Keys.MY_LIST] = json.encodeToString(current)
        }
        return added
    }

    // Reified T lets the serializer resolve at the call site; null or blank input and any decode
    // exception return the fallback, so corrupt JSON is replaced on the next write.
    private inline fun <reified T> decode(raw: String?, fallback: T): T {
        if (raw.isNullOrBlank()) return fallback
        return runCatching { json.decodeFromString<T>(raw) }.getOrDefault(fallback)
    }

    suspend fun getPosition(id: String): Long {
        val current = context.dataStore.data.first()
        // The lookup uses the exact key, so ids saved by recordPlaybackProgress must be passed
        // with their "vod-" or "ep-" prefix. A missing key gives 0.
        return decode(current[Keys.POSITIONS], emptyMap<String, Long>())[id] ?: 0L
    }

    // Guarda (o borra, si positionMs <= 0) la última posición de un ítem.
    suspend fun savePosition(id: String, positionMs: Long) {
        context.dataStore.edit { prefs ->
            val map = decode(prefs[Keys.POSITIONS], emptyMap<String, Long>()).toMutableMap()
            // Removing and re-inserting moves the key to the end of the insertion order, which
            // marks it as newest for trimming.
            map.remove(id)
            if (positionMs > 0L) map[id] = positionMs
            // Only the newest 100 entries are kept; a 101st insert drops the oldest one.
            prefs[Keys.POSITIONS] = json.encodeToString(map.entries.takeLastEntries(100))
        }
    }

    // Trimming relies on the map keeping insertion order, which toMutableMap preserves.
    private fun <K, V> Set<Map.Entry<K, V>>.takeLastEntries(limit: Int): Map<K, V> =
        toList().takeLast(limit).associate { it.key to it.value }

    // Próximo episodio a continuar de una serie, si quedó a media.
    suspend fun seriesResume(seriesId: String): SeriesResume? {
        val current = context.dataStore.data.first()
        val resume = decode(current[Keys.SERIES_RESUME], emptyMap<String, SeriesResume>())[seriesId] ?: return null
        val positions = decode(current[Keys.POSITIONS], emptyMap<String, Long>())
        // The resume is returned only when that episode's saved position is at least 5000 ms, so
        // 3000 gives null.
        return resume.takeIf { (positions["ep-${it.episodeId}"] ?: 0L) >= 5000L }
    }

    // Guarda/borra la posición y el "seguir viendo" de un episodio o película.
    suspend fun recordPlaybackProgress(
        owner: SessionCredentials,
        type: String,
        id: String,
        seriesId: String,
        ext: String,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean = false
    ) {
        // "!completed && positionMs < 5_000L" groups as one condition: an unfinished event under 5
        // s is ignored, but completed=true at position 0 goes ahead.
        if (id.isBlank() || !owner.isAuthenticated || !completed && positionMs < 5_000L) return
        context.dataStore.edit { prefs ->
            if (credentials(prefs) != owner) return@edit
            val isVod = type == "vod"
            // Positions are namespaced: movies under "vod-", and any other type under "ep-".
            val key = (if (isVod) "vod-" else "ep-") + id
            val positions = decode(prefs[Keys.POSITIONS], emptyMap<String, Long>()).toMutableMap()
            val resume = decode(prefs[Keys.SERIES_RESUME], emptyMap<String, SeriesResume>()).toMutableMap()
            val cwKey = if (isVod) Keys.CW_MOVIES else Keys.CW_SERIES
            val cw = decode(prefs[cwKey], emptyList<String>()).toMutableList()
            // Movies appear in their list by their own id, and episodes by their series id.
            val cwId = if (isVod) id else seriesId

            // The last 5% counts as finished, using integer division. For 600000 ms, 600000 / 20 =
            // 30000, so positions from 570000 on finish. With duration 0, only the completed flag
            // applies.
            val finished = completed || (durationMs > 0L && positionMs >= durationMs - (durationMs / 20))
            positions.remove(key)
            // A finished item loses its position, and an unfinished one is re-inserted as newest.
            if (!finished) positions[key] = positionMs
            if (cwId.isNotBlank()) {
                if (!finished) {
                    cw.remove(cwId)
                    // Moves the entry to the front of the continue-watching list.
                    cw.add(0, cwId)
                    // The episode becomes the series' resume target, with "mp4" when ext is blank.
                    if (!isVod) resume[seriesId] = SeriesResume(id, ext.ifBlank { "mp4" })
                } else {
                    // Al terminar: una película baja del "Seguir viendo"; un
                    // episodio solo si es el que estaba guardado para reanudar.
                    val shouldResetCw = if (isVod) true else resume[seriesId]?.episodeId == id
                    if (shouldResetCw) {
                        cw.remove(cwId)
                        if (!isVod) resume.remove(seriesId)
                    }
                }
            }
            prefs[Keys.POSITIONS] = json.encodeToString(positions.entries.takeLastEntries(100))
            // A resume entry survives only while its episode still has a key in positions, so
            // finishing that episode also drops it.
            prefs[Keys.SERIES_RESUME] = json.encodeToString(
                resume.filter { (_, value) -> "ep-${value.episodeId}" in positions }
            )
            // Only the 40 most recent ids are kept.
            prefs[cwKey] = json.encodeToString(cw.take(40))
        }
    }

    // Only "movies" selects the movie list; any other string selects the series list.
    private fun cwKey(type: String) = if (type == "movies") Keys.CW_MOVIES else Keys.CW_SERIES
    // Decodes the stored JSON id list for the given type; any decoding failure yields an empty list.
    fun watchHistory(type: String): Flow<List<String>> =
        context.dataStore.data.map { decode(it[cwKey(type)], emptyList<String>()) }
    // Moves the id to the front, capped at 40, without touching positions or resume entries.
    suspend fun addToWatchHistory(type: String, id: String) {
        if (id.isBlank()) return
        val key = cwKey(type)
        context.dataStore.edit { prefs ->
            val current = decode(prefs[key], emptyList<String>()).toMutableList()
            current.remove(id)
            current.add(0, id)
            prefs[key] = json.encodeToString(current.take(40))
        }
    }

    /** Decodes a stored JSON list of hidden ids. */
    private fun hiddenFlow(key: Preferences.Key<String>) = context.dataStore.data.map { prefs ->
        // A missing key decodes as an empty list; any decode failure falls back to an empty list.
        decode(prefs[key], emptyList<String>())
    }

    /**
     * Persist a hidden-id collection: stages the new JSON list under [key].
     */
    suspend fun setHidden(type: String, ids: List<String>) {
        // "live" and "movies" map to their own keys, and every other type string writes the series
        // key.
        val key = when (type) {
            "live" -> Keys.HIDDEN_LIVE
            "movies" -> Keys.HIDDEN_MOVIES
            else -> Keys.HIDDEN_SERIES
        }
        // Replaces the whole stored list, keeping order and duplicates, in the JSON form
        // hiddenFlow decodes.
        context.dataStore.edit { prefs -> prefs[key] = json.encodeToString(ids) }
    }

    // These strings are the names stored on disk, so renaming one orphans existing user data under
    // the old name.
    private object Keys {
        val USER = stringPreferencesKey("userTV")
        val PASS = stringPreferencesKey("passTV")
        val SERVER_URL = stringPreferencesKey("serverURL")
        val ACTIVATION_CODE = stringPreferencesKey("activationCode")
        val LOGIN_TYPE = stringPreferencesKey("loginType")
        val STREAM_FORMAT = stringPreferencesKey("streamFormat")
        val SORT = stringPreferencesKey("sort")
        val PLAYER_TYPE = stringPreferencesKey("playerType")
        val LOCK_PIN = stringPreferencesKey("lock")
        val MY_LIST = stringPreferencesKey("myList")
        val POSITIONS = stringPreferencesKey("videoPositions")
        val HIDDEN_LIVE = stringPreferencesKey("channelCategory")
        val HIDDEN_MOVIES = stringPreferencesKey("moviesCategory")
        val HIDDEN_SERIES = stringPreferencesKey("seriesCategory")
        val TUTORIAL_PENDING = booleanPreferencesKey("pendingTutorial")
        val DEMO_DURATION_SEC = intPreferencesKey("demoDurationSeconds")
        val DEMO_START_EPOCH = longPreferencesKey("demoStartEpoch")
        val SCREEN_MARGIN = intPreferencesKey("screenMargin")
        val CW_MOVIES = stringPreferencesKey("cwMovies")
        val CW_SERIES = stringPreferencesKey("cwSeries")
        val SERIES_RESUME = stringPreferencesKey("seriesResume")
    }
}
