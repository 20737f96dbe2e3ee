/*
 * Tests SplashViewModel on its own: routing by stored session, panel error and retry, the intro
 * state, the update download and install intent, and the update rules. splash() builds the view
 * model as the screen does, with an installed version code. It launches a collector on Main that
 * records the first SplashNav, and returns a lambda that reads it; pump drives the looper until
 * that value is set. setUp initialises AppConfig, builds the SessionStore and clears its session,
 * so every test starts logged out.
 */
package com.dalnetec.isptv.ui.splash

import android.app.Application
import android.content.Intent
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.ui.pump
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val stub = StubData()
    private lateinit var session: SessionStore

    @Before
    fun setUp() {
        AppConfig.init(context)
        session = SessionStore(context)
        runBlocking { session.clearSession() }
    }

    @After
    fun tearDown() = stub.stop()

    /** A view model as SplashScreen builds it, with the next navigation it sends. */
    private fun splash(installed: Long = 2): Pair<SplashViewModel, () -> SplashNav?> {
        // installed is the version code the offer is compared with; it defaults to 2.
        val vm = SplashViewModel(BrandingRepository(context), AuthRepository(session), installed)
        var nav: SplashNav? = null
        // first() keeps only the first navigation and then ends the collector. Main runs it only
        // when the looper is pumped.
        CoroutineScope(Dispatchers.Main).launch { nav = vm.nav.first() }
        return vm to { nav }
    }

    /**
     * Builds a fresh view model on each call, so each saved session gets its own check.
     */
    private fun route(): SplashNav {
        val (_, nav) = splash()
        pump { nav() != null }
        return nav()!!
    }

    @Test
    fun routesByStoredSession() {
        stub.start()
        assertEquals(SplashNav.ToLogin, route())
        runBlocking { session.saveSession("demo1", "pass1", "", "", "manual") }
        assertEquals(SplashNav.ToHome, route())
        runBlocking { session.saveSession("vencido", "vencido1", "", "", "manual") }
        assertEquals(SplashNav.ToWarning("Expired"), route())
    }

    @Test
    fun panelErrorShowsThenRetryGoesOn() {
        // The panel answers without the Android TV design.
        stub.set("branding", JsonObject(emptyMap()))
        stub.start()
        val (vm, nav) = splash()
        pump { vm.uiState is SplashUiState.Error }
        assertEquals(SplashUiState.Error("Diseño Android TV no disponible"), vm.uiState)
        // Restores the branding section from the data file before retrying, so the retry sees a
        // complete design.
        stub.set("branding", Json.parseToJsonElement(File("stubs/data.json").readText()).jsonObject["branding"]!!)
        vm.retry()
        pump { nav() != null }
        assertEquals(SplashNav.ToLogin, nav())
    }

    @Test
    fun introPlaysWhenEnabledThenLogsIn() {
        val url = "http://127.0.0.1:8089/media/movie.mp4"
        stub.set("branding.introEnabled", JsonPrimitive(true))
        stub.set("branding.introVideo", url)
        stub.start()
        val (vm, nav) = splash()
        pump { vm.uiState is SplashUiState.Intro }
        assertEquals(SplashUiState.Intro(url), vm.uiState)
        // The intro is showing and nothing has navigated yet.
        assertNull(nav())
        vm.onIntroDone()
        // A second call must still leave the flow at a single ToLogin.
        vm.onIntroDone()
        pump { nav() != null }
        assertEquals(SplashNav.ToLogin, nav())
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToInstaller() {
        // The unedited data file, next to the media the update is served from.
        val stub = StubServer(File("stubs/data.json")).also { it.startWhenFree() }
        try {
            newerVersionIsDownloaded()
        } finally {
            stub.stop()
        }
    }

    private fun newerVersionIsDownloaded() {
        // installed = 1, so the data file's offer counts as newer.
        val (vm, nav) = splash(installed = 1)
        pump { vm.ota != null }
        vm.startOtaDownload(context)
        pump { !vm.otaDownloading }
        // An empty error and 100 % progress once otaDownloading has turned false.
        assertEquals("", vm.otaError)
        assertEquals(100, vm.otaProgress)
        val file = File(context.cacheDir, "ota/update.apk")
        // The cached file has the same byte length as the served one.
        assertEquals(File("stubs/media/update.apk").length(), file.length())
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read-permission flag must be set among the intent's flags.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // "Más tarde" goes on to the session check.
        vm.skipOta()
        pump { nav() != null }
        assertEquals(SplashNav.ToLogin, nav())
    }

    @Test
    fun updateRules() {
        // Offers version 3, forced, so an installed 3 gets no offer and an installed 2 does.
        val ota = buildJsonObject {
            put("versionCode", 3); put("versionName", "1.2"); put("url", "http://127.0.0.1:8089/media/update.apk")
            put("force", true)
        }
        stub.set("appConfig.ota", ota)
        stub.start()
        // Same version installed: no offer.
        assertEquals(SplashNav.ToLogin, splash(installed = 3).let { (_, nav) -> pump { nav() != null }; nav() })
        // A forced update cannot be skipped.
        val (vm, nav) = splash(installed = 2)
        pump { vm.ota != null }
        vm.skipOta()
        // Gives any delayed work time to be queued, then runs it, before asserting that nothing
        // changed.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(vm.ota)
        assertNull(nav())
    }
}
