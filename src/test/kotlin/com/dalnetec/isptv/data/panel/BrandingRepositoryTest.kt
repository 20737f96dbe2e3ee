/*
 * Checks BrandingRepository against the StubData server on Robolectric. The first test loads the
 * Android TV design and expects it applied to AppPalette, published on branding, and mapped into
 * the login, focus and logo fields; it then stops the server and expects a new repository to serve
 * the saved copy. The second test changes the design's schemaVersion to show that a refused design
 * throws when nothing is cached and keeps the cached one otherwise. It also shows that
 * refreshIfDue refetches only once 30 seconds of Robolectric's clock have passed since the last
 * try. AppConfig is initialised before the server starts in each test.
 */
package com.dalnetec.isptv.data.panel

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.ui.theme.AppPalette
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrandingRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val stub = StubData()

    @Before
    fun setUp() {
        AppConfig.init(context)
        stub.start()
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun loadAppliesTheDesignCachesItAndFallsBackToTheCache() = runBlocking {
        val repo = BrandingRepository(context)
        val cfg = repo.load()
        assertEquals("Stub TV", AppPalette.appearance.appName)
        // assertSame means the config that load returns is the very object held by branding.
        assertSame(cfg, repo.branding.value)
        // Design colours reach the fields the login and home colours read.
        assertEquals("#00A8E1", cfg.loginCustom?.btnColor)
        assertEquals("#161C26", cfg.loginCustom?.bgColor)
        assertEquals("#E9EDF2", cfg.tvFocusColor)
        assertEquals(160, cfg.homeLogoH)
        // loadAndroidConfig is a separate fetch; its icon is expected to be the logo URL on the
        // local server.
        assertEquals("http://127.0.0.1:8089/img/logo.png", repo.loadAndroidConfig().icon)
        // A later load of the design keeps the fetched splash and update.
        repo.load()
        assertEquals("http://127.0.0.1:8089/img/backdrop.png", repo.androidConfig.value?.splash)
        assertEquals(2, repo.androidConfig.value?.ota?.versionCode)

        // With the server stopped, the only source left for the next repository is what the first
        // one saved.
        stub.stop()
        val offline = BrandingRepository(context)
        // current is already filled when the repository is built, before any load call.
        assertEquals("Stub TV", offline.current?.androidTvAppearance?.appName)
        assertEquals("Stub TV", offline.load().androidTvAppearance?.appName)
    }

    @Test
    fun anotherSchemaIsRefusedAndRefreshWaitsThirtySeconds() = runBlocking {
        stub.set("branding.androidTvAppearance.schemaVersion", 2)
        val repo = BrandingRepository(context)
        assertEquals("Diseño Android TV no disponible", runCatching { repo.load() }.exceptionOrNull()?.message)
        assertNull(repo.branding.value)

        stub.set("branding.androidTvAppearance.schemaVersion", 1)
        stub.set("branding.androidTvAppearance.appName", "Uno")
        repo.load()
        // A refused design later on leaves the cached one in place.
        stub.set("branding.androidTvAppearance.schemaVersion", 2)
        stub.set("branding.androidTvAppearance.appName", "Dos")
        // Trace: "Uno" loaded; after 30 s refreshIfDue tries and the design is refused, so "Uno"
        // stays. After 29 s more it is not due yet, so "Uno" stays even though the schema is valid
        // again. One more second makes 30 s since the refused try, and "Dos" arrives. The wait
        // therefore counts from the last attempt, failed ones included.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        repo.refreshIfDue()
        assertEquals("Uno", repo.current?.androidTvAppearance?.appName)

        stub.set("branding.androidTvAppearance.schemaVersion", 1)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29))
        repo.refreshIfDue()
        assertEquals("Uno", repo.current?.androidTvAppearance?.appName)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        repo.refreshIfDue()
        assertEquals("Dos", repo.current?.androidTvAppearance?.appName)
    }
}
