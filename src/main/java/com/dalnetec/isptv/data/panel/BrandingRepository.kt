package com.dalnetec.isptv.data.panel

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.ui.theme.AppPalette
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Loads the public app design ([BrandingConfig]) and player options
 * ([AndroidConfig]) from the panel, caches the design for offline cold start,
 * and applies it to [AppPalette].
 *
 * `androidTvAppearance` is required for a successful load: a missing or
 * unsupported design is never applied — the repository either reapplies a
 * validated previous design from cache or surfaces the error.
 */
class BrandingRepository(context: Context) {

    private val prefs = context.getSharedPreferences("remote_appearance", Context.MODE_PRIVATE)
    private val gate = Mutex()

    /** Elapsed-realtime timestamp of the last load attempt; throttles [refreshIfDue]. */
    @Volatile
    private var lastLoad = 0L

    var current by mutableStateOf<BrandingConfig?>(null)
        private set

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: PanelApi = Retrofit.Builder()
        .baseUrl(AppConfig.panelUrl)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PanelApi::class.java)

    private val _branding = MutableStateFlow<BrandingConfig?>(null)
    val branding: StateFlow<BrandingConfig?> = _branding

    // `_sports` holds the sports configuration in use.
    private val _sports = MutableStateFlow<SportsConfig?>(null)
    val sports: StateFlow<SportsConfig?> = _sports

    // `_androidConfig` holds the Android-specific player/TV options.
    private val _androidConfig = MutableStateFlow<AndroidConfig?>(null)
    val androidConfig: StateFlow<AndroidConfig?> = _androidConfig

    init {
        // Cold-start fast path: apply the cached design if it still validates.
        readCache()?.let(::applyDesign)
    }

    private fun readCache(): BrandingConfig? = runCatching {
        prefs.getString("branding", null)
            ?.let { json.decodeFromString(BrandingConfig.serializer(), it) }
            ?.takeIf { it.androidTvAppearance?.schemaVersion == 1 }
    }.getOrNull()

    /** Pushes the validated design into Compose + the exposed StateFlows. */
    private fun applyDesign(cfg: BrandingConfig): BrandingConfig {
        val ap = requireNotNull(cfg.androidTvAppearance)
        val next = ap.applyTo(cfg)
        // Palette and current change in one snapshot, so Compose never reads new colours alongside
        // the old config.
        Snapshot.withMutableSnapshot {
            AppPalette.update(ap)
            current = next
        }
        _branding.value = next
        // Only name and logo are set here; the other fields keep what loadAndroidConfig fetched, or
        // their defaults until it runs.
        _androidConfig.value = (_androidConfig.value ?: AndroidConfig()).copy(appName = ap.appName, icon = ap.logoIconUrl)
        return next
    }

    /**
     * Loads the panel design under [gate]. On failure the cached design
     * (re-validated) is reapplied; with no usable cache the error propagates.
     */
    suspend fun load(): BrandingConfig = withContext(Dispatchers.IO) {
        // Serialises loads so concurrent callers cannot interleave cache writes and design
        // application.
        gate.withLock {
            // The timestamp is taken before the fetch, so a failed load also starts the 30 s
            // throttle window.
            lastLoad = SystemClock.elapsedRealtime()
            val remote = runCatching {
                val cfg = api.appDetails(AppConfig.apiKey)
                val ap = cfg.androidTvAppearance
                require(ap?.schemaVersion == 1) {
                    "Diseño Android TV no disponible"
                }
                // The cache is written only after the schema check passes, so it never holds an
                // unsupported design; apply() persists asynchronously.
                prefs.edit()
                    .putString("branding", json.encodeToString(BrandingConfig.serializer(), cfg))
                    .apply()
                cfg
            }
            // Cancellation and non-Exception throwables propagate; other failures fall back to the cache.
            remote.getOrElse { throwable ->
                if (throwable is CancellationException || throwable !is Exception) throw throwable
                // readCache re-checks schemaVersion, so a stale cached design that no longer
                // validates is skipped and the original failure is rethrown.
                readCache() ?: throw throwable
            }.let(::applyDesign)
        }
    }

    /**
     * Fetches the Android-specific block. The appearance-derived fields
     * always come from the current design.
     */
    suspend fun loadAndroidConfig(): AndroidConfig {
        val appearance = current?.androidTvAppearance ?: AppAppearance()
        val fetched = try {
            api.androidConfig(AppConfig.apiKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The fetched player options are kept, but name and logo always come from the design.
        val cfg = (fetched ?: AndroidConfig()).copy(
            appName = appearance.appName,
            icon = appearance.logoIconUrl,
        )
        _androidConfig.value = cfg
        return cfg
    }

    /**
     * Re-fetches the panel design only when the 30 s throttle window has
     * elapsed since the last load.
     */
    suspend fun refreshIfDue() {
        // elapsedRealtime ignores wall-clock changes. For example, lastLoad 100_000 and now
        // 125_000 give 25_000, so the call is skipped.
        if (SystemClock.elapsedRealtime() - lastLoad >= 30_000L) load()
    }

    /**
     * Loads the sports configuration, preferring the ESPN-backed config and
     * falling back only when it is unavailable or has no leagues.
     */
    suspend fun loadSports(): SportsConfig? {
        val espn = runCatching { api.sportsConfigEspn() }.getOrNull()
        // An ESPN config with no leagues counts as unavailable.
        if (espn != null && espn.leagues.isNotEmpty()) {
            _sports.value = espn
            return espn
        }
        val fallback = runCatching { api.sportsConfigFallback() }.getOrNull()
        // If both requests fail, sports becomes null and replaces any earlier value.
        _sports.value = fallback
        return fallback
    }
}
