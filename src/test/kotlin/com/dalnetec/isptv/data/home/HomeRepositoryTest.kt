/*
 * Tests HomeRepository's live-TV catalogue and EPG against the stub server. Each test starts
 * StubData, deletes the cache file, saves the demo session and hides live category 2. The branding
 * config names two top channels and a default live category. The catalogue tests follow
 * loadCached, the disk copy in home_channels.json and invalidate across repository instances and
 * accounts. The EPG tests edit the server's data with StubData.set and read fetchEpg's
 * now-and-next.
 */
package com.dalnetec.isptv.data.home

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionStore
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class HomeRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubData()
    private val session = SessionStore(context)
    private val cacheFile = File(context.cacheDir, "home_channels.json")
    /**
     * The first top name has a leading space and is in lower case, yet must still pick channel
     * 101; homeLiveCategory "noticias" is expected to give default category "1".
     */
    private val cfg = BrandingConfig(homeTopChannels = listOf(" canal 5 noticias", "deportes"), homeLiveCategory = "noticias")

    @Before fun start() = runBlocking<Unit> {
        AppConfig.init(context)
        server.start()
        // Without this, one test's disk copy could serve the next.
        cacheFile.delete()
        session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
        session.setHidden("live", listOf("2"))
    }

    @After fun stop() = server.stop()

    @Test
    fun liveCatalogueLoadsWithoutHiddenCategoriesAndComesBackFromDisk() = runBlocking<Unit> {
        val data = HomeRepository(session, cacheFile).loadCached(cfg)
        // A "top" entry comes before the server's categories, and hidden category 2 is absent.
        assertEquals(listOf("top", "1", "3"), data.categories.map { it.id })
        assertEquals(listOf("101", "102", "105"), data.allChannels.map { it.id })
        // Exact name first; "deportes" only matches a channel of the hidden category.
        assertEquals(listOf("101"), data.topChannels.map { it.id })
        assertEquals("1", data.defaultCategoryId)
        assertTrue(cacheFile.exists())

        // Next start, server down: the disk cache serves the catalogue, then loadCached reuses it.
        server.stop()
        val next = HomeRepository(session, cacheFile)
        assertEquals(data, next.diskCached())
        assertEquals(data, next.loadCached(cfg))
        // force = true passes over the cached copy, so with the server down the load fails.
        assertTrue(runCatching { next.loadCached(cfg, force = true) }.isFailure)
    }

    @Test
    fun diskCacheBelongsToItsAccountAndGoesOnInvalidate() = runBlocking<Unit> {
        val repo = HomeRepository(session, cacheFile)
        repo.loadCached(cfg)
        session.saveSession("cliente2", "clave2", "http://127.0.0.1:8089", "", "manual")
        // The disk copy saved for demo1 gives null for another account, and serves again once
        // demo1's session is back.
        assertNull(HomeRepository(session, cacheFile).diskCached())
        session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
        assertTrue(HomeRepository(session, cacheFile).diskCached() != null)
        // invalidate deletes the file and raises invalidations from 0 to 1.
        repo.invalidate()
        assertFalse(cacheFile.exists())
        assertEquals(1, repo.invalidations.value)
    }

    @Test
    fun badJsonFailsTheLoadButKeepsTheDiskCopy() = runBlocking<Unit> {
        val repo = HomeRepository(session, cacheFile)
        val data = repo.loadCached(cfg)
        // An empty object in place of the live categories makes the forced reload fail, while the
        // earlier disk copy stays.
        server.set("live.categories", JsonObject(emptyMap()))
        assertTrue(runCatching { repo.loadCached(cfg, force = true) }.isFailure)
        assertEquals(data, HomeRepository(session, cacheFile).diskCached())
    }

    @Test
    fun shortEpgGivesNowAndNext() = runBlocking<Unit> {
        val epg = HomeRepository(session, cacheFile).fetchEpg("101")
        val now = System.currentTimeMillis() / 1000
        assertTrue(epg.loaded)
        assertEquals("Noticiero Matutino", epg.title)
        assertEquals("Las noticias más importantes de la mañana.", epg.desc)
        assertTrue(epg.start <= now && now < epg.stop)
        assertEquals("Análisis Político", epg.next)
        assertEquals(epg.stop, epg.nextStart)
        // At a time inside the current programme, needsRefresh is false.
        assertFalse(epg.needsRefresh(now))
        server.stop()
        // With the server down, fetchEpg gives a result marked not loaded instead of throwing.
        assertFalse(HomeRepository(session, cacheFile).fetchEpg("101").loaded)
    }

    @Test
    fun epgTakesMillisecondsDropsEmptyEntriesAndKeepsNonBase64Titles() = runBlocking<Unit> {
        // The first two titles are sent base64-encoded; the third is plain and must come back
        // unchanged.
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val t = System.currentTimeMillis() / 1000
        // The stand-in adds its own clock to these offsets; the first entry comes out in ms.
        fun entry(title: String, start: Long, stop: Long) = JsonObject(mapOf("title" to JsonPrimitive(title),
            "description" to JsonPrimitive(""), "start" to JsonPrimitive(start), "stop" to JsonPrimitive(stop)))
        // The server adds about t seconds, so the first entry ends near t*1000 + 600000, in ms;
        // scaled to seconds that is about t + 600. The 700..700 entry has zero length and is
        // dropped, and 900..1800 becomes the next programme.
        server.set("epg.101", JsonArray(listOf(
            entry(b64("En ms"), t * 999 - 600_000, t * 999 + 600_000),
            entry(b64("Vacío"), 700, 700),
            entry("¡Goles!", 900, 1800),
        )))
        val epg = HomeRepository(session, cacheFile).fetchEpg("101")
        assertEquals("En ms", epg.title)
        assertTrue(epg.stop in t + 590..t + 620)
        assertEquals("¡Goles!", epg.next)
        // The programme list also leaves out the zero-length entry.
        assertEquals(listOf("En ms", "¡Goles!"), HomeRepository(session, cacheFile).fetchEpgPrograms("101").map { it.title })
    }
}
