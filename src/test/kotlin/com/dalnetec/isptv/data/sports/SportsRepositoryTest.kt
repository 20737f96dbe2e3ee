/*
 * Checks SportsRepository, built over a BrandingRepository, against the StubData server. config()
 * uses the leagues in sports.scraper_leagues when there are any and the panel's leagues otherwise.
 * liveNow() and events(leagueId) read the feed at sports.my_sports_url, and an unreachable feed
 * yields empty lists rather than an exception.
 */
package com.dalnetec.isptv.data.sports

import android.app.Application
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.panel.BrandingRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SportsRepositoryTest {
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
    fun configFallsBackToThePanelAndEventsLoadFromItsFeed() = runBlocking {
        val repo = SportsRepository(BrandingRepository(context))
        // The scraper config has no leagues, so the panel's are used.
        assertEquals(listOf("4335", "4350"), repo.config()?.leagues?.map { it.leagueId })
        // Live events keep the feed's order.
        assertEquals(listOf("Real Norte", "Club Puerto"), repo.liveNow().map { it.homeTeam })
        val league = repo.events("4350")
        assertEquals(listOf("Toros del Valle", "Club Puerto"), league.map { it.homeTeam })
        // The fields are positional: home, home badge, away, away badge, status, time, date, then
        // both scores, which are null for a scheduled match.
        assertEquals(SportsEvent("Toros del Valle", "http://127.0.0.1:8089/img/badge_home.png", "Águilas Reales",
            "http://127.0.0.1:8089/img/badge_away.png", "Programado", "21:30", "2025-12-17", null, null), league[0])
        // Scores arrive as text; the second event carries an away score of "1".
        assertEquals("1", league[1].awayScore)
    }

    @Test
    fun scraperLeaguesWinAndAnUnreachableFeedGivesNoEvents() = runBlocking {
        stub.set("sports.scraper_leagues", Json.parseToJsonElement("""[{"league_id":"1","league_name":"NBA"}]"""))
        // Nothing is expected to answer on port 9 here, so every feed fetch fails.
        stub.set("sports.my_sports_url", "http://127.0.0.1:9/events.php")
        val repo = SportsRepository(BrandingRepository(context))
        assertEquals(listOf("1"), repo.config()?.leagues?.map { it.leagueId })
        assertEquals(emptyList<SportsEvent>(), repo.liveNow())
        assertEquals(emptyList<SportsEvent>(), repo.events("1"))
    }
}
