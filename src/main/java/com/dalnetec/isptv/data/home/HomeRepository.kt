package com.dalnetec.isptv.data.home

import android.util.Base64
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamApi
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.asLong
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Loads and caches the home screen data for the active session. The in-memory cache and the
 * optional disk cache are tied to a hash of the session credentials and to the current [epoch];
 * [invalidate] drops both.
 *
 * [cacheFile] — optional path of the persistent home screen cache.
 */
class HomeRepository(
    internal val session: SessionStore,
    private val cacheFile: File? = null,
) {

    private var cache: HomeData? = null
    private val gate = Mutex()
    private val commitLock = Any()
    private val epoch = AtomicInteger(0)
    private val _invalidations = MutableStateFlow(0)

    /** Bumped by [invalidate] whenever the cached [HomeData] can no longer be trusted. */
    val invalidations: StateFlow<Int> = _invalidations
    /**
     * -1 never matches an epoch, so nothing counts as cached before the first commit.
     */
    private var cachedEpoch = -1
    private var cacheOwner = ""

    private val json = Json { ignoreUnknownKeys = true }
    private suspend fun api(): Pair<XtreamApi, Triple<String, String, String>> {
        val (url, user, pass) = session.credentials()
        return XtreamClient.api(url) to Triple(url, user, pass)
    }

    suspend fun loadCached(cfg: BrandingConfig, force: Boolean = false): HomeData {
        val creds = session.credentials()
        if (!creds.isAuthenticated) error("No active session")
        val startedEpoch = epoch.get()
        return withContext(Dispatchers.IO) {
            loadCachedLocked(creds, startedEpoch, force, cfg)
        }
    }

    /** Serialised collapse: acquire the lock, double-check, load, validate, persist. */
    private suspend fun loadCachedLocked(
        credentials: SessionCredentials,
        gen: Int,
        refresh: Boolean,
        cfg: BrandingConfig
    ): HomeData = gate.withLock {
        requireCurrent(credentials, gen)
        val owner = cacheIdentity(credentials)
        if (!refresh) {
            synchronized(commitLock) {
                // The memory cache is reused only for these credentials and this epoch.
                cache?.takeIf { cacheOwner == owner && cachedEpoch == gen }
            }?.let { return@withLock it }
        }
        val data = load(cfg, credentials)
        // Checked again because the session may change while the load suspends.
        requireCurrent(credentials, gen)
        saveToDisk(owner, data, gen)
        // Commit to memory only if the epoch hasn't moved since this load started.
        synchronized(commitLock) {
            // Throws IllegalStateException if the epoch moved during the load, leaving the memory
            // cache untouched.
            check(gen == epoch.get()) { "Catalog invalidated" }
            cache      = data
            cacheOwner = owner
            cachedEpoch = gen
        }
        data
    }

    /** Home data from the disk cache of the current session only; never touches the network.
     *  Returns null when there is no session or no matching cache. */
    suspend fun diskCached(): HomeData? {
        val creds = session.credentials()
        if (!creds.isAuthenticated) return null
        val startedEpoch = epoch.get()
        val owner = cacheIdentity(creds)
        return withContext(Dispatchers.IO) {
            loadDiskCache(creds, startedEpoch, owner)
        }
    }

    private suspend fun loadDiskCache(
        credentials: SessionCredentials,
        generation: Int,
        owner: String,
    ): HomeData? {
        // Memory-cache lookup, file read and commit all run under gate, so concurrent loads apply one
        // at a time.
        gate.withLock {
            requireCurrent(credentials, generation)
            synchronized(commitLock) { cache?.takeIf { cacheOwner == owner && cachedEpoch == generation } }?.let { return it }
            val disk = try {
                val file = cacheFile?.takeIf { it.exists() } ?: return null
                json.decodeFromString(DiskCache.serializer(), file.readText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A missing, unreadable or unparsable file is treated as no cache.
                return null
            }
            if (disk.owner != owner) return null
            requireCurrent(credentials, generation)
            synchronized(commitLock) {
                // Epoch rechecked under commitLock so data is not stored after the catalog was
                // invalidated.
                check(generation == epoch.get()) { "Catalog invalidated" }
                cache = disk.data
                cacheOwner = owner
                cachedEpoch = generation
            }
            return disk.data
        }
    }

    /** Best-effort write of the disk cache for [owner]: written to a pending file first and only
     *  moved into place if no invalidation happened in between. */
    private fun saveToDisk(
        owner: String,
        data: HomeData,
        startedEpoch: Int,
    ) {
        val file = cacheFile ?: return
        val tmp = File(file.parentFile, file.name + ".pending")
        try {
            val payload = DiskCache(owner, data)
            tmp.writeText(json.encodeToString(payload))
            synchronized(commitLock) {
                // Held under commitLock so invalidate cannot delete the cache file and then have
                // an older pending file renamed over it.
                if (startedEpoch != epoch.get()) return@synchronized
                tmp.renameTo(file)
            }
        } catch (_: IOException) {
            // Best-effort: a failed cache write is ignored.
        } finally {
            // After a successful rename the pending file is gone; otherwise this removes a
            // leftover or skipped pending file.
            tmp.delete()
        }
    }

    /**
     * The NUL separators keep field boundaries distinct, so "ab"+"c" and "a"+"bc" hash
     * differently. The disk file stores this 64-char hex hash, not the credentials themselves.
     */
    private fun cacheIdentity(creds: SessionCredentials): String = MessageDigest.getInstance("SHA-256")
        .digest((creds.serverUrl + '\u0000' + creds.user + '\u0000' + creds.pass).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    internal suspend fun requireCurrent(creds: SessionCredentials, startedEpoch: Int) {
        coroutineContext.ensureActive()
        if (startedEpoch != epoch.get() || creds != session.credentials())
            error("Session or catalog changed")
    }

    /** Drops the in-memory and disk cache and bumps [invalidations]. */
    fun invalidate() {
        synchronized(commitLock) {
            val nextEpoch = epoch.incrementAndGet()
            cache = null
            runCatching { cacheFile?.delete() }
            // Publishing the new epoch gives every invalidation a distinct value; StateFlow would
            // not emit a repeated equal value.
            _invalidations.value = nextEpoch
        }
    }

    private suspend fun load(cfg: BrandingConfig, creds: SessionCredentials): HomeData = withContext(Dispatchers.IO) {
        loadFresh(creds, cfg)
    }

    suspend fun fetchEpg(channelId: String): EpgInfo = withContext(Dispatchers.IO) {
        val (xtream, login) = api()
        val (_, user, pass) = login
        val listings = try {
            xtream.shortEpg(user, pass, channelId, limit = 4).listings
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // loaded = false marks a failed request; an empty guide below is still loaded = true.
            return@withContext EpgInfo(loaded = false)
        }
        if (listings.isEmpty())
            return@withContext EpgInfo(loaded = true)

        val now = System.currentTimeMillis() / 1000L
        val programs = listings
            .filter { epgSeconds(it.startTimestamp.asLong()).let { st -> st > 0L && epgSeconds(it.stopTimestamp.asLong()) > st } }
            .sortedWith(EpgStartComparator(this@HomeRepository))
        val cur = programs.firstOrNull {
            val st = epgSeconds(it.startTimestamp.asLong()); val sp = epgSeconds(it.stopTimestamp.asLong()); st <= now && now < sp
        }
        val curStop = cur?.let { epgSeconds(it.stopTimestamp.asLong()) } ?: 0L
        // Next = first programme starting after now and not before the current one ends
        // (60 s tolerance for overlapping listings).
        val then = programs.firstOrNull {
            // If the current programme stops at 1000, an entry starting at 950 counts as next,
            // while one starting at 930 does not.
            val st = epgSeconds(it.startTimestamp.asLong()); st > now && (cur == null || st >= curStop - 60)
        }
        EpgInfo(
            title = cur?.let { it.title.decodeB64() } ?: "",
            desc = cur?.description?.decodeB64() ?: "",
            start = cur?.let { epgSeconds(it.startTimestamp.asLong()) } ?: 0L,
            stop = curStop,
            next = then?.let { it.title.decodeB64() } ?: "",
            nextStart = then?.let { epgSeconds(it.startTimestamp.asLong()) } ?: 0L,
            loaded = true,
        )
    }

    /** A single EPG programme entry. */
    data class EpgProgram(val title: String, val desc: String, val start: Long, val stop: Long)

    /** Valid EPG programmes of a channel sorted by start; empty when the request fails. */
    suspend fun fetchEpgPrograms(channelId: String, limit: Int = 10): List<EpgProgram> {
        val (xtream, login) = api()
        val (_, user, pass) = login
        val listings = try {
            xtream.shortEpg(user, pass, channelId, limit).listings
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return emptyList()
        }
        return listings
            .map { EpgProgram(it.title.decodeB64(), it.description.decodeB64(), epgSeconds(it.startTimestamp.asLong()), epgSeconds(it.stopTimestamp.asLong())) }
            .filter { it.start > 0L && it.stop > it.start }
            .sortedWith(EpgProgramStartComparator())
    }

    /** Some panels send millisecond timestamps; normalizes them to seconds. */
    internal fun epgSeconds(v: Long): Long = if (v > 1_000_000_000_000L) v / 1000L else v

    /**
     * Text that fails to decode is returned unchanged.
     */
    private fun String.decodeB64(): String = runCatching {
        String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8).trim()
    }.getOrDefault(this)

    @Serializable
    private data class DiskCache(val owner: String, val data: HomeData)
}
