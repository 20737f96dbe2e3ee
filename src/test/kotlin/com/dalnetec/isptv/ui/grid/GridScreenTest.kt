/*
 * Runs the real grid screen inside the Screens graph on TV and mobile layouts against the
 * StubServer. The first test clicks category chips, types into the search field and opens a tile
 * into details. The second starts with a base URL nothing answers, so the screen shows its retry
 * state. It then repoints the session and retries. Watch history written into the session store
 * then brings up the Continuar viendo chip, whose tile opens the player with the recorded episode
 * and extension.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.ui.details.Screens
import com.dalnetec.isptv.ui.details.screensHost
import com.dalnetec.isptv.ui.waitForText
import com.dalnetec.isptv.ui.navigation.Routes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp")
class GridScreenTest(private val device: DeviceType) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun devices() = listOf(arrayOf<Any>(DeviceType.TV), arrayOf<Any>(DeviceType.MOBILE))
    }

    private val host = screensHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = StubServer(File("stubs/data.json"))
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Saves demo1 with the given base URL without clearing first, so a test can repoint a session
     * that is already logged in.
     */
    private fun login(server: String = "http://127.0.0.1:8089") =
        runBlocking { app.sessionStore.saveSession("demo1", "pass1", server, "", "manual") }

    @Before
    fun setUp() {
        // Clearing and then saving gives every test the same starting session.
        runBlocking { app.sessionStore.clearSession() }
        login(); server.startWhenFree()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun moviesByCategoryFilteredByQueryOpenDetails() {
        compose.setContent { Screens(Routes.grid("movies"), device) }
        compose.waitForText("Risas en Familia")
        compose.onNodeWithText("Comedia").performClick()
        compose.waitForIdle()
        // El Último Viaje has no entry under Comedia, so it disappears until Todas is selected
        // again.
        compose.onNodeWithText("El Último Viaje").assertDoesNotExist()
        compose.onNodeWithText("Todas").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("El Último Viaje").assertExists()
        // The only node with a set-text action is the search field. Typing me keeps Operación
        // Medianoche and drops Risas en Familia.
        compose.onNode(hasSetTextAction()).performTextInput("me")
        compose.waitForIdle()
        compose.onNodeWithText("Risas en Familia").assertDoesNotExist()
        compose.onNodeWithText("Operación Medianoche").performClick()
        compose.waitForText("Un equipo de élite tiene una noche para frustrar un robo millonario.")
        compose.onNodeWithText("Acción").assertExists()
    }

    @Test
    fun seriesGridRetriesThenContinueWatchingResumesEpisode() {
        // Nothing answers on port 9, so the first load fails and the screen offers Reintentar.
        login("http://127.0.0.1:9")
        compose.setContent { Screens(Routes.grid("series"), device) }
        compose.waitForText("Reintentar")
        // Repointing the session before the click is what lets the retry reach the server.
        login()
        compose.onNodeWithText("Reintentar").performClick()
        compose.waitForText("Aventuras en la Granja")
        runBlocking {
            // The entry carries series 3001 and extension mkv, which the player route later
            // prints. The chip appears without another click once the grid sees the new history.
            app.sessionStore.recordPlaybackProgress(app.sessionStore.credentials(), "episode", "300102", "3001", "mkv", 60_000, 2_400_000)
        }
        compose.waitForText("Continuar viendo")
        compose.onNodeWithText("Continuar viendo").performClick()
        compose.waitForIdle()
        // Under Continuar viendo only the watched series remains, so Aventuras en la Granja is
        // gone while Hermanos de Sangre stays.
        compose.onNodeWithText("Aventuras en la Granja").assertDoesNotExist()
        compose.onNodeWithText("Hermanos de Sangre").performClick()
        // The tile opens the recorded episode 300102 directly, not the series details.
        compose.waitForText("player episode/300102/mkv/3001")
        compose.waitForIdle()
    }
}
