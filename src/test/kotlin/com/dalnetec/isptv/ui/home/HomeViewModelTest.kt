package com.dalnetec.isptv.ui.home

import android.app.Application
import android.os.Looper
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import com.dalnetec.isptv.ui.pump
import com.dalnetec.isptv.data.StubData
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs with a plain Application rather than the app's own class, so each test builds SessionStore,
 * BrandingRepository and the other repositories itself instead of reading them from the
 * application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest {
    /**
     * A getter, not a stored value, so every access returns the application Robolectric set up for
     * the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var session: SessionStore
    private lateinit var branding: BrandingRepository
    /**
     * Stays null until a view model built by home() emits its first navigation event; tests wait
     * on it with pump before asserting the destination.
     */
    private var nav: HomeNav? = null

    @Before
    fun setUp() {
        // AppConfig is initialised before the SessionStore is built, and clearing the session
        // starts every test logged out with no hidden categories or pending tutorial.
        AppConfig.init(context)
        session = SessionStore(context)
        runBlocking { session.clearSession() }
    }

    companion object {
        /** One stand-in for the class: the port is shared with other test runs on this machine. */
        private val stub = StubData()

        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Up to 20 starts are tried, and a BindException is swallowed each time. If the last
            // of those fails, the extra start below lets its BindException through, so the class
            // fails instead of running without a server.
            repeat(20) { try { stub.start(); return } catch (_: java.net.BindException) {} }
            stub.start()
        }

        @JvmStatic
        @AfterClass
        fun stopStub() = stub.stop()
    }

    /**
     * Advances the main looper's clock by ms and runs every task scheduled inside that window.
     * This is how the 400 ms focus delays and the 30 s device check are reached without real
     * waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Logged in as demo1 with [code]; the view model as HomeScreen builds it, catalogue loaded. */
    private fun home(
        code: String = "",
        loginType: String = "manual",
        wait: Boolean = true,
        prep: suspend () -> Unit = {},
    ): HomeViewModel {
        // Kept in a field rather than a local so logoutRevokesCodeClearsSessionAndGoesToLogin can
        // query the device status through branding.api after the view model is gone.
        branding = BrandingRepository(context)
        runBlocking {
            branding.load()
            // The session points at the StubData port. prep runs only after this save, so it can
            // hide categories, flag the tutorial or start a demo timer on an existing session
            // before the view model reads any of it.
            session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", code, loginType)
            prep()
        }
        val repo = HomeRepository(session, File(context.cacheDir, "home_channels.json"))
        val vm = HomeViewModel(repo, branding, session, TmdbRepository(), ContentRepository(session))
        // Launched on Dispatchers.Main, so the collector runs only as the main looper is pumped.
        // first() completes after one HomeNav, which is kept in nav.
        CoroutineScope(Dispatchers.Main).launch { nav = vm.nav.first() }
        // wait = false returns at once, for tests whose session ends before the catalogue would
        // finish loading.
        if (wait) pump { !vm.loading && vm.categories.isNotEmpty() }
        return vm
    }

    @Test
    fun catalogueFromServerWithHiddenCategoryAndTopOrder() {
        // The lowercase "deportes total" must still select channel 103, so the top-channel match
        // must ignore case as well as accept a substring.
        stub.set("branding.homeTopChannels", JsonArray(listOf(JsonPrimitive("deportes total"), JsonPrimitive("Canal 5 Noticias"))))
        val vm = home { session.setHidden("live", listOf("3")); session.setPendingTutorial(true) }
        // The tutorial a manual login left pending opens once; the next home doesn't open it.
        pump { vm.showTutorial }
        // The || short-circuits. If the pending flag were still set, the second home() would not
        // be built. Otherwise a second view model is built on the same session, and it must not
        // show the tutorial again.
        assertFalse(runBlocking { session.pendingTutorial.first() } || home().showTutorial)
        // The design's live category ("Noticias") opens first; category 3 and its channel are hidden.
        assertEquals(listOf("top", "1", "2"), vm.categories.map { it.id })
        assertEquals("1", vm.selectedCatId)
        assertEquals(listOf("101", "102"), vm.channels.map { it.id })
        // Top channels keep the design's order; a partial name matches by substring.
        vm.selectCategory("top")
        assertEquals(listOf("103", "101"), vm.channels.map { it.id })
        // Selecting the hidden category 3 is ignored, so the earlier "top" selection stays.
        vm.selectCategory("3")
        assertEquals("top", vm.selectedCatId)
    }

    @Test
    fun categoryFocusWaitsBeforeSwitching() {
        // Worked timing: "2" is focused at 0 ms and "top" at 300 ms. At 699 ms the selection is
        // still "1", and at 701 ms it is "top". That makes the delay 400 ms counted from the
        // latest focus, and "2" is never applied, even at 400 ms.
        val vm = home()
        vm.onCategoryFocused("2")
        idle(300)
        vm.onCategoryFocused("top")   // a new focus within the pause replaces the pending one
        idle(399)
        assertEquals("1", vm.selectedCatId)
        idle(2)
        assertEquals("top", vm.selectedCatId)
    }

    @Test
    fun focusedChannelGetsPreviewAndProgramme() {
        val vm = home()
        val ch = vm.channels.first { it.id == "102" }
        // The focused channel updates at once, but the preview URL only follows after 400 ms on
        // the looper clock.
        vm.onChannelFocused(ch)
        assertEquals(ch, vm.focusedChannel)
        idle(400)
        assertEquals(ch.url, vm.previewUrl)
        // A single refreshDueEpg call fills programme data for both channels of the category, not
        // just the focused 102.
        vm.refreshDueEpg()
        pump { vm.epg["102"]?.title.orEmpty().isNotBlank() && vm.epg["101"] != null }
        assertEquals("Noticiero Matutino", vm.epg["101"]!!.title)
    }

    @Test
    fun epgRefreshIsDueOnlyWhenStale() {
        // Times are in seconds. Each threshold is inclusive: fetched exactly 300 s ago, a stop
        // equal to now, or an unloaded entry exactly 60 s old all count as due.
        val now = 1_000_000L
        // Loaded, programme running, fetched 4 minutes ago: still fresh; after 5 minutes or once the
        // programme ends, due.
        assertFalse(EpgInfo(title = "a", start = now - 100, stop = now + 600, loaded = true, fetchedAt = now - 240).needsRefresh(now))
        assertTrue(EpgInfo(title = "a", start = now - 100, stop = now + 600, loaded = true, fetchedAt = now - 300).needsRefresh(now))
        assertTrue(EpgInfo(title = "a", start = now - 100, stop = now, loaded = true, fetchedAt = now - 10).needsRefresh(now))
        // Without an end time two minutes; an unresolved answer is retried after one minute.
        assertTrue(EpgInfo(loaded = true, fetchedAt = now - 120).needsRefresh(now))
        assertFalse(EpgInfo(loaded = false, fetchedAt = now - 59).needsRefresh(now))
        assertTrue(EpgInfo(loaded = false, fetchedAt = now - 60).needsRefresh(now))
    }

    @Test
    fun updateRefreshesLiveMoviesAndSeriesWithCounts() {
        val vm = home()
        // The dialog flag is set synchronously by startUpdate. The three rows then finish in the
        // background, so pump(20) waits for updateFinished.
        vm.startUpdate()
        assertTrue(vm.showUpdateDialog)
        pump(20) { vm.updateFinished }
        // The live row reports the catalogue's 5 channels. Movie and series counts are checked
        // only as positive.
        assertEquals(UpdateRow(UpdateRowState.DONE, 5), vm.updLive)
        assertEquals(UpdateRowState.DONE, vm.updMovies.state)
        assertTrue(vm.updMovies.count > 0)
        assertEquals(UpdateRowState.DONE, vm.updSeries.state)
        assertTrue(vm.updSeries.count > 0)
    }

    @Test
    fun logoutRevokesCodeClearsSessionAndGoesToLogin() {
        // The session carries device code ABC123, so logout has a code to revoke on the server.
        val vm = home(code = "ABC123")
        vm.logout()
        pump { nav != null }
        assertEquals(HomeNav.ToLogin, nav)
        assertTrue(vm.categories.isEmpty())
        runBlocking {
            assertFalse(session.credentials().isAuthenticated)
            // The StubData server itself reports the revoked code as deactivated. This shows the
            // view model told the server, not just the local store.
            assertEquals("deactivated", branding.api.deviceStatus(AppConfig.apiKey, "ABC123").status)
        }
    }

    @Test
    fun deactivatedDeviceEndsTheSession() {
        // The server lists DEV999 as deactivated before the view model starts, so its device check
        // fails from the first run.
        stub.set("deactivated", JsonArray(listOf(JsonPrimitive("DEV999"))))
        val vm = home(code = "DEV999")
        // Moves the looper clock 30 s ahead so a scheduled device check can run.
        idle(30_000)
        pump { vm.sessionEnded != null }
        assertEquals(SessionEndReason.DEACTIVATED, vm.sessionEnded)
        // Ending the session also empties the channel list and clears the stored credentials.
        assertTrue(vm.channels.isEmpty())
        runBlocking { assertFalse(session.credentials().isAuthenticated) }
        // sessionEnded stays set until the notice is dismissed. Only then does the view model
        // reset it and emit ToLogin.
        vm.onSessionEndedDismissed()
        pump { nav != null }
        assertNull(vm.sessionEnded)
        assertEquals(HomeNav.ToLogin, nav)
    }

    @Test
    fun demoEndsWhenItsTimeIsUp() {
        // The demo timer is 1 second and prep sleeps 1.1 s of real time, so the demo has already
        // run out when the view model is built. wait = false is needed because the catalogue wait
        // might never be met.
        val vm = home(loginType = "login-demo", wait = false) {
            session.setDemoTimer(1)
            Thread.sleep(1100)
        }
        pump { vm.sessionEnded != null }
        assertEquals(SessionEndReason.DEMO_EXPIRED, vm.sessionEnded)
        runBlocking { assertFalse(session.credentials().isAuthenticated) }
    }
}
