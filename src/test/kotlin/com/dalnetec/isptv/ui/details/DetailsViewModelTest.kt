/*
 * Checks DetailsViewModel directly, without UI, against the StubServer and a session saved by
 * loggedIn. details builds a model and pumps the main looper until its first load finishes.
 * progress writes watch history into the session store, and the tests then pump until the model
 * reflects the change. The tests cover the five-second resume threshold, per-season episode
 * numbering and picking an episode by its number.
 */
package com.dalnetec.isptv.ui.details

import android.app.Application
import android.os.Looper
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.ui.loggedIn
import com.dalnetec.isptv.ui.pump
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class DetailsViewModelTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val server = StubServer(File("stubs/data.json"))
    private lateinit var session: SessionStore

    @Before
    fun setUp() {
        server.startWhenFree()
        session = loggedIn(context).first
    }

    @After
    fun tearDown() = server.stop()


    /**
     * pump blocks until loading turns false, so the assertions see the loaded seasons and
     * episodes.
     */
    private fun details(type: String, id: String) =
        DetailsViewModel(ContentRepository(session), session, TmdbRepository(), type, id, "").also { vm -> pump { !vm.loading } }

    private fun progress(type: String, id: String, series: String, ms: Long) = runBlocking {
        session.recordPlaybackProgress(session.credentials(), type, id, series, "mp4", ms, 2_400_000)
    }

    @Test
    fun resumeNeedsFiveSecondsForMoviesAndEpisodes() {
        val movie = details("movies", "2001")
        // 4 999 ms is one short of 5 000, so resumeMs stays 0 even after the looper runs. 65 000
        // then reaches the model through the store.
        progress("vod", "2001", "", 4_999)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, movie.resumeMs)
        progress("vod", "2001", "", 65_000)
        pump { movie.resumeMs == 65_000L }

        // This is written before the model exists, so it is part of the first load. At 4 000 ms it
        // is under the threshold, so resumeEpisode starts null. At 30 000 ms it then picks episode
        // 300102.
        progress("episode", "300102", "3001", 4_000)
        val series = details("series", "3001")
        assertNull(series.resumeEpisode)
        progress("episode", "300102", "3001", 30_000)
        pump { series.resumeEpisode != null }
        assertEquals("2", series.resumeEpisode?.number)
        assertEquals(30_000L, series.resumeMs)
    }

    @Test
    fun episodesAreNumberedPerSeasonAndPickedByNumber() {
        val vm = details("series", "3001")
        assertEquals(listOf("1", "2"), vm.seasons)
        assertEquals(listOf("1", "2"), vm.episodes.map { it.number })
        vm.selectSeason("2")
        assertEquals(listOf("300201" to "1"), vm.episodes.map { it.id to it.number })
        // picked starts non-null, so the assertNull below proves the callback ran and was handed
        // null: season 2 has no episode numbered 2.
        var picked: EpisodeUi? = vm.episodes.first()
        vm.watchEpisode("2") { picked = it }
        assertNull(picked)
        // Number 1 in the selected season 2 resolves to id 300201, not to season 1's first
        // episode.
        vm.watchEpisode("1") { picked = it }
        assertEquals("300201", picked?.id)
    }
}
