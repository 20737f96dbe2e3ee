/*
 * Checks the search screen on a 1280x800 dp layout. Typing a query lists matching channels, movies
 * and series from the stub data, and clicking each result opens its player or details route.
 * Routes11 hosts the screen and passes its NavHostController out, which the test uses to pop back
 * after each click. setUp starts the stub and saves a session pointing at the stub's address.
 */
package com.dalnetec.isptv.ui.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.ui.Routes11
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.waitForText
import kotlinx.coroutines.runBlocking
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
class SearchScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubData()

    @Before
    fun setUp() {
        stub.start()
        val app = RuntimeEnvironment.getApplication() as App
        runBlocking { app.sessionStore.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual") }
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun findsChannelsMoviesAndSeriesAndOpensEach() {
        lateinit var nav: NavHostController
        // The callback fills nav on composition, before any click needs it.
        compose.setContent { Routes11(Routes.SEARCH) { nav = it } }
        compose.waitForIdle()
        // The only node with a set-text action is the query field. "an" occurs in every expected
        // title.
        compose.onNode(hasSetTextAction()).performTextInput("an")
        compose.waitForText("Hermanos de Sangre")
        compose.onNodeWithText("Aventuras en la Granja").assertExists()
        compose.onNodeWithText("Operación Medianoche").assertExists()
        // "Noticias 24 Horas" contains no "an", so it is filtered out.
        compose.onNodeWithText("Noticias 24 Horas").assertDoesNotExist()
        for ((name, route) in listOf(
            "Canal 5 Noticias" to "player live/101?cat=",
            "Operación Medianoche" to "details movies/2002",
            "Hermanos de Sangre" to "details series/3001",
        )) {
            compose.onNodeWithText(name).performClick()
            // The opened destination shows its route and arguments as text, e.g. "details
            // movies/2002".
            compose.waitForText(route)
            compose.runOnIdle { nav.popBackStack() }
            // Waiting for the result again makes sure the list is back before the next click.
            compose.waitForText(name)
        }
    }
}
