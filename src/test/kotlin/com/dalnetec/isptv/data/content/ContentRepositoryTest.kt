/*
 * Checks ContentRepository's movie and series catalogues against the stub server. Setup saves a
 * demo session, hides movie category 11 and clears the sort, all through SessionStore. One test
 * reads snapshots and their detail info field by field. The other stops the server to see which
 * calls the cache still answers and which give null or fail.
 */
package com.dalnetec.isptv.data.content

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.asText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubData()
    private val session = SessionStore(context)

    @Before fun start() = runBlocking<Unit> {
        AppConfig.init(context)
        server.start()
        session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
        session.setHidden("movies", listOf("11"))
        // An empty sort gives the default order, newest id first, which the first test expects.
        session.setSort("")
    }

    @After fun stop() = server.stop()

    @Test
    fun moviesAndSeriesLoadPerCategoryWithTheirInfo() = runBlocking<Unit> {
        val repo = ContentRepository(session)
        val movies = repo.snapshot("movies")
        assertEquals(listOf("10"), movies.categories.map { it.id })
        // Hidden category 11 is left out; newest id first.
        assertEquals(listOf("2002", "2001"), movies.items.map { it.id })
        val m = movies.items[0]
        assertEquals(listOf("http://127.0.0.1:8089/img/poster.png", "ts", "10", "2024", "6.8"), listOf(m.icon, m.ext, m.categoryId, m.year, m.rating))

        val vod = repo.vodInfo("2001")!!
        assertEquals("mp4", vod.movieData!!.containerExtension)
        assertEquals("Ana Ferrer", vod.info!!.director)
        assertEquals("01:52:00", vod.info!!.durationText)
        assertEquals("2023-03-10", vod.info!!.releaseDateText)
        // backdropPath is a JSON array; asText reads its first element as the absolute image URL.
        assertEquals("http://127.0.0.1:8089/img/backdrop.png", vod.info!!.backdropPath!!.jsonArray[0].asText())

        session.setSort("name")
        // The name sort was set after the first snapshot, so force = true is passed, and the
        // series then come out in name order.
        val series = repo.snapshot("series", force = true)
        assertEquals(listOf("20", "21"), series.categories.map { it.id })
        assertEquals(listOf("Aventuras en la Granja", "Hermanos de Sangre"), series.items.map { it.name })
        val info = repo.seriesInfo("3001")!!
        assertEquals("2021-09-15", info.info!!.releaseDateText)
        assertEquals(setOf("1", "2"), info.episodes!!.keys)
        val ep = info.episodes!!["2"]!![0]
        // episodeNum is a JSON value, so asText turns it into the compared string.
        assertEquals(listOf("300201", "1", "ts", "00:47:00"), listOf(ep.id, ep.episodeNum.asText(), ep.containerExtension, ep.info!!.durationText))
    }

    @Test
    fun cacheServesUntilInvalidatedAndFailuresGiveNothing() = runBlocking<Unit> {
        val repo = ContentRepository(session)
        val first = repo.snapshot("movies")
        // revision counts loads: 1 after the first snapshot.
        assertEquals(1, repo.revision.value)
        server.stop()
        // With the server down, the same snapshot still comes from the cache, while vodInfo and
        // seriesInfo give null.
        assertEquals(first, repo.snapshot("movies"))
        assertNull(repo.vodInfo("2001"))
        assertNull(repo.seriesInfo("3001"))
        repo.invalidate()
        // invalidate empties the cache, so the snapshot must load again and, with no server,
        // throws.
        assertTrue(runCatching { repo.snapshot("movies") }.isFailure)
        server.start()
        // An unknown id gives null even with the server back up.
        assertNull(repo.vodInfo("9999"))
    }
}
