/*
 * Tests GridViewModel without UI. A session is saved by hand, history is recorded into
 * SessionStore, and the model is polled with pump until its load settles. One test fixes the order
 * and filtering of the continue-watching category and the two-letter query rule. The other starts
 * against a port with no server and checks the error message. It then repoints the session, starts
 * the server and retries.
 */
package com.dalnetec.isptv.ui.grid

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.ui.pump
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GridViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val server = StubServer(File("stubs/data.json"))
    private lateinit var session: SessionStore

    @Before
    fun setUp() {
        AppConfig.init(context)
        session = SessionStore(context)
        runBlocking { session.clearSession(); session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual") }
    }

    @After
    fun tearDown() = server.stop()


    /**
     * Each call builds a new model on the test's session, so it reads whatever history the test
     * recorded first.
     */
    private fun grid(type: String) = GridViewModel(ContentRepository(session), BrandingRepository(context), session, type)

    @Test
    fun continueWatchingKeepsHistoryOrderAndQueryNeedsTwoLetters() {
        // The server is started inside each test, not in setUp, so loadErrorOffersRetry can make
        // its first load fail.
        server.startWhenFree()
        runBlocking {
            val owner = session.credentials()
            // 2003 watched first, then 2001; 2002 seen to the end (the last 5 %) leaves the row.
            session.recordPlaybackProgress(owner, "vod", "2003", "", "mp4", 60_000, 6_000_000)
            session.recordPlaybackProgress(owner, "vod", "2002", "", "mp4", 60_000, 6_000_000)
            session.recordPlaybackProgress(owner, "vod", "2001", "", "mp4", 60_000, 6_000_000)
            // 5 800 000 of 6 000 000 is about 96.7 %, which falls in the last 5 %.
            session.recordPlaybackProgress(owner, "vod", "2002", "", "mp4", 5_800_000, 6_000_000)
        }
        val vm = grid("movies")
        pump { !vm.loading && vm.visibleItems.isNotEmpty() }
        // __CW__ comes first because there is history, followed by ALL and the data's movie
        // categories 10 and 11.
        assertEquals(listOf("__CW__", "ALL", "10", "11"), vm.categories.map { it.id })
        vm.selectCategory(GridViewModel.CW_ID)
        // The most recent entry comes first: 2001 was recorded after 2003.
        assertEquals(listOf("2001", "2003"), vm.visibleItems.map { it.id })
        vm.onQueryChange("r")
        // The one letter r still leaves both items, because the query has no effect below two
        // letters. Ri then narrows the list to 2003.
        assertEquals(2, vm.visibleItems.size)
        vm.onQueryChange("Ri")
        assertEquals(listOf("2003"), vm.visibleItems.map { it.id })
    }

    @Test
    fun loadErrorOffersRetry() {
        // Nothing answers on port 9, so the first load fails.
        runBlocking { session.saveSession("demo1", "pass1", "http://127.0.0.1:9", "", "manual") }
        val vm = grid("series")
        pump { !vm.loading }
        assertTrue(vm.errorMsg.startsWith("No se pudo cargar el catálogo"))
        // No history: no "Continuar viendo" chip once the catalogue loads.
        runBlocking { session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual") }
        server.startWhenFree()
        // retry loads again with the repointed session. With no history recorded, the categories
        // have no __CW__ entry.
        vm.retry()
        pump { vm.visibleItems.isNotEmpty() }
        assertEquals("", vm.errorMsg)
        assertEquals(listOf("ALL", "20", "21"), vm.categories.map { it.id })
    }
}
