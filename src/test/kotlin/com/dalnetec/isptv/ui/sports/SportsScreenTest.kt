/*
 * Checks the sports screen and its view model against stub data. It covers leagues, the live-now
 * list with scores, and a league's events with scores or kick-off times. It also checks that a
 * late answer for an earlier selected league does not overwrite the current one. setUp starts the
 * stub and loads branding, which SportsRepository reads through brandingRepository. The second
 * test serves its own feed with the JDK HttpServer and holds the answer for league 4335 on a latch
 * until it is released.
 */
package com.dalnetec.isptv.ui.sports

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.data.sports.SportsRepository
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.ui.Routes11
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.pump
import com.dalnetec.isptv.ui.waitForText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp")
class SportsScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubData()

    @Before
    fun setUp() {
        stub.start()
        // Branding is loaded before anything reads the sports settings.
        runBlocking { (RuntimeEnvironment.getApplication() as App).brandingRepository.load() }
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun showsLeaguesLiveNowAndALeaguesEventsWithScoresOrKickOff() {
        compose.setContent { Routes11(Routes.SPORTS) }
        compose.waitForText("Club Puerto")
        compose.onNodeWithText("EN VIVO").assertExists()
        compose.onNodeWithText("Liga Española").assertExists()
        // Live now: both leagues' matches in play, with their scores.
        compose.onNodeWithText("Real Norte").assertExists()
        compose.onNodeWithText("1 : 0").assertExists()
        // Only matches in play are listed, so this team's match does not appear.
        compose.onNodeWithText("Unión Costera").assertDoesNotExist()
        compose.onNodeWithText("Liga MX").performClick()
        compose.waitForText("Toros del Valle")
        // Not started: kick-off time instead of a score.
        compose.onNodeWithText("21:30").assertExists()
        compose.onNodeWithText("0 : 1").assertExists()
        compose.onNodeWithText("Real Norte").assertDoesNotExist()
    }

    @Test
    fun anEarlierLeaguesSlowerAnswerDoesNotReplaceTheSelectedOne() {
        // A feed whose answer for Liga Española waits until it is let go.
        val letGo = CountDownLatch(1)
        // Port 0 takes a free port, read back later from feed.address.port.
        val feed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool serves the 4350 request on another thread while the 4335 handler is
            // blocked.
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                val league = exchange.requestURI.query.substringAfter("league=", "live").substringBefore('&')
                if (league == "4335") letGo.await()
                // Each answer names its league in homeTeam, e.g. "Equipo 4350", so the test can
                // tell which answer landed.
                val body = """{"events":[{"homeTeam":"Equipo $league"}]}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            stub.set("sports.my_sports_url", "http://127.0.0.1:${feed.address.port}/events.php")
            val app = RuntimeEnvironment.getApplication() as App
            val vm = SportsViewModel(SportsRepository(app.brandingRepository), app.brandingRepository)
            // The initial live load has to finish first.
            pump { !vm.loading && vm.events.isNotEmpty() }
            vm.selectLeague("4335")
            // Selected right after 4335, whose request stays blocked.
            vm.selectLeague("4350")
            // Loading ends once the 4350 answer arrives.
            pump { !vm.loading }
            // Only now is the older 4335 answer released.
            letGo.countDown()
            // A short pump that succeeds only if the late answer replaced the events; runCatching
            // swallows its expected timeout.
            runCatching { pump(2) { vm.events.single().homeTeam != "Equipo 4350" } }
            assertEquals("Equipo 4350", vm.events.single().homeTeam)
        } finally {
            // Released again so a failing test does not leave the handler thread blocked; stop(0)
            // closes the feed without waiting.
            letGo.countDown()
            feed.stop(0)
        }
    }
}
