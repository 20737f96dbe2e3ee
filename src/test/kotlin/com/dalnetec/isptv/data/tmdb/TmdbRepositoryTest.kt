/*
 * Runs TmdbRepository against the StubData server's /tmdb paths. Every image URL is the img prefix
 * plus a size segment (w185, w342, w500, w780 or w1280) plus a file name, so each assertion also
 * checks which size each kind of art uses. The first test covers login backdrops, title logos,
 * programme art, season art and cast. The second stops the server and expects empty or null
 * results, not exceptions.
 */
package com.dalnetec.isptv.data.tmdb

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import kotlinx.coroutines.runBlocking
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
class TmdbRepositoryTest {
    private val server = StubData()
    /**
     * Shared prefix of every expected image URL.
     */
    private val img = "http://127.0.0.1:8089/tmdb/t/p"

    @Before fun start() { AppConfig.init(RuntimeEnvironment.getApplication()); server.start() }
    @After fun stop() = server.stop()

    @Test
    fun backdropsLogosArtSeasonsAndCastResolve() = runBlocking<Unit> {
        val tmdb = TmdbRepository()
        val backdrops = tmdb.loginBackdrops()
        // The first backdrop's fields are the w1280 backdrop, the w500 poster, the title, the
        // overview and the w500 logo.
        assertEquals(4, backdrops.size)
        assertEquals(TmdbBackdrop("$img/w1280/backdrop.png", "$img/w500/poster.png", "El Último Viaje",
            "Un marinero retirado emprende una última travesía.", "$img/w500/logo.png"), backdrops[0])
        // A title without logos gets "".
        assertEquals("", backdrops[3].logo)
        assertEquals("$img/w500/logo.png", tmdb.searchTitleLogo("Hermanos de Sangre", "series"))

        // Programme titles are cleaned before the search.
        assertEquals(TmdbArt("$img/w500/backdrop.png", "$img/w1280/backdrop.png", "$img/w342/poster.png"),
            tmdb.searchArt("Hermanos de Sangre (Doblada) [HD] T1 E2 - Canal 7"))
        assertNull(tmdb.searchArt("Sin Resultados"))
        // The season number " 2 " matches despite its spaces; season 9 has no art and gives "".
        assertEquals("$img/w780/poster.png", tmdb.seasonPoster("Hermanos de Sangre", " 2 "))
        assertEquals("$img/w780/backdrop.png", tmdb.seasonBackdrop("Hermanos de Sangre", "1"))
        assertEquals("", tmdb.seasonPoster("Hermanos de Sangre", "9"))

        assertEquals(listOf(CastMember("Luis Ortega", "Capitán Ruiz", "$img/w185/poster.png"),
            CastMember("Marina Solís", "Elena", "$img/w185/poster.png")), tmdb.searchCast("El Último Viaje"))
        // A cast member with no profile image gets "" as the photo URL.
        assertEquals(listOf(CastMember("Lucía Mar", "Rosa (voz)", "")), tmdb.searchCast("Aventuras en la Granja"))
    }

    @Test
    fun serverDownGivesNoArt() = runBlocking<Unit> {
        // The server is stopped before the repository exists, so every request fails.
        server.stop()
        val tmdb = TmdbRepository()
        assertTrue(tmdb.loginBackdrops().isEmpty())
        assertNull(tmdb.searchArt("Hermanos de Sangre"))
        assertTrue(tmdb.searchCast("El Último Viaje").isEmpty())
    }
}
