package com.dalnetec.isptv

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import com.dalnetec.isptv.player.VlcProvider
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * Application subclass — instantiated once per process, before any component.
 * Holds the app-wide repositories so the whole app shares a single instance of
 * each.
 */
class App : Application(), ImageLoaderFactory {

    /**
     * Assigned only in onCreate, and read-only elsewhere; reading any of these before App.onCreate
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var sessionStore: SessionStore
        private set
    lateinit var brandingRepository: BrandingRepository
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var homeRepository: HomeRepository
        private set
    lateinit var contentRepository: ContentRepository
        private set
    lateinit var tmdbRepository: TmdbRepository
        private set

    /**
     * Tighter ImageLoader than the default: limited parallel decodes, a bounded
     * memory cache (15% of the available memory), a 40 MB disk cache and
     * crossfade off.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .dispatcher(Dispatchers.IO.limitedParallelism(3))   // cap parallel decodes
        .bitmapConfig(Bitmap.Config.ARGB_8888)              // logos need the alpha channel
        .allowRgb565(false)
        .crossfade(false)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .diskCache {
            // The disk cache lives under cacheDir, which the system may clear. 40 MB is 41,943,040
            // bytes.
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(40L * 1024 * 1024)
                .build()
        }
        .build()

    override fun onCreate() {
        super.onCreate()
        // Runs before any repository is constructed, so panelUrl and apiKey are already set while
        // they are built.
        AppConfig.init(this)
        // Built before the repositories that take it as a constructor argument.
        sessionStore = SessionStore(this)
        brandingRepository = BrandingRepository(this)
        authRepository = AuthRepository(sessionStore)
        // The channel cache file sits in cacheDir, so the system may delete it at any time.
        homeRepository = HomeRepository(sessionStore, File(cacheDir, "home_channels.json"))
        contentRepository = ContentRepository(sessionStore)
        tmdbRepository = TmdbRepository()
        // Warm up the player ahead of its first use.
        VlcProvider.prewarm(this)
    }
}
