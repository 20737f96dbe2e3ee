/*
 * Drives the real details and episodes screens through the Screens graph, once with the TV layout
 * and once with the mobile layout. The server reads stubs/data.json. Each test saves the demo1
 * session directly and opens a details route. It then clicks through to the player destination,
 * whose text spells type/id/ext/series. Between steps, playback progress is written straight into
 * the session store. Popping back to details then checks that the screen turns that progress into
 * a resume offer. Only the TV run exercises arrow keys and focus styling.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h900dp")
class DetailsScreenTest(private val device: DeviceType) {
    /**
     * Each array is one constructor argument list; the name pattern {0} labels the two runs TV and
     * MOBILE.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun devices() = listOf(arrayOf<Any>(DeviceType.TV), arrayOf<Any>(DeviceType.MOBILE))
    }

    /**
     * screensHost returns the rule chain and the compose rule as one pair, so the rule JUnit
     * applies and the rule the test queries are the same instance.
     */
    private val host = screensHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = StubServer(File("stubs/data.json"))
    /**
     * This is a getter, so each access reads the App instance Robolectric created for the current
     * test.
     */
    private val session get() = (RuntimeEnvironment.getApplication() as App).sessionStore
    private lateinit var nav: NavHostController

    @Before
    fun setUp() {
        // Clearing before saving starts each test from the store's cleared state plus this one
        // login. The base URL is where the tests expect the StubServer started next to answer.
        runBlocking { session.clearSession(); session.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual") }
        server.startWhenFree()
    }

    @After
    fun tearDown() = server.stop()

    private fun open(route: String) = compose.setContent { Screens(route, device) { nav = it } }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The pop must run on the UI thread. waitForIdle then lets details recompose before the next
     * assertion reads the screen.
     */
    private fun back() { compose.runOnUiThread { nav.popBackStack() }; compose.waitForIdle() }

    /**
     * Records 60 000 ms watched out of 2 400 000 ms (40 min) with extension mp4. That is past the
     * five-second resume threshold and far from the end.
     */
    private fun progress(type: String, id: String, series: String) = runBlocking {
        session.recordPlaybackProgress(session.credentials(), type, id, series, "mp4", 60_000, 2_400_000)
    }

    @Test
    fun movieDetailsPlayResumeAndMyList() {
        open(Routes.details("movies", "2001", "10"))
        compose.waitForText("Un marinero retirado emprende una última travesía para reencontrarse con su hija.")
        compose.onNodeWithText("Drama").assertExists()
        compose.waitForText("Luis Ortega")
        compose.onNodeWithContentDescription("Luis Ortega").assertExists()
        if (device == DeviceType.TV) {
            // The category lists 2002 before 2001 (newest id first); the spinner of each step takes
            // the focus away, so it is set again.
            fun press(key: Key) = compose.onNodeWithText("Ver")
                .performSemanticsAction(SemanticsActions.RequestFocus).performKeyInput { pressKey(key) }
            // Left shows 2002 and right returns to 2001, so the later click on Ver plays 2001.
            press(Key.DirectionLeft)
            compose.waitForText("Un equipo de élite tiene una noche para frustrar un robo millonario.")
            press(Key.DirectionRight)
            compose.waitForText("Un marinero retirado emprende una última travesía para reencontrarse con su hija.")
        }
        click("Ver")
        // A movie has no series, so the printed path ends in an empty last segment after mp4/.
        compose.waitForText("player vod/2001/mp4/")
        progress("vod", "2001", "")
        back()
        // Reanudar only appears once details has read the progress recorded while the player
        // destination was on top.
        compose.waitForText("Reanudar")

        if (device == DeviceType.MOBILE) {
            // The phone has no way into the list, so its details offer none.
            compose.onNodeWithText("Mi lista").assertDoesNotExist()
            return
        }
        // The assertions read the store's myList flow directly, so they check what was saved, not
        // just the button label.
        click("Mi lista")
        compose.waitForText("En mi lista")
        // The details route type movies is stored in the list as type movie.
        assertEquals(listOf("2001" to "movie"), runBlocking { session.myList.first() }.map { it.id to it.type })
        click("En mi lista")
        compose.waitForText("Mi lista")
        assertEquals(0, runBlocking { session.myList.first() }.size)
    }

    @Test
    fun seriesSeasonsEpisodesAndResume() {
        open(Routes.details("series", "3001"))
        compose.waitForText("Reproducir")
        click("Reproducir")
        // With no progress recorded, Reproducir plays the first episode, 300101, with extension
        // mp4.
        compose.waitForText("player episode/300101/mp4/3001")
        back()
        click("Episodios")
        if (device == DeviceType.TV) {
            compose.waitForText("S01E02 · La deuda (44 min)")
            compose.onNodeWithText("Temporada 02").performClick()
            compose.waitForText("S02E01 · Frontera (47 min)")
            val row = compose.onNodeWithText("S02E01 · Frontera (47 min)").onParent()
            row.performSemanticsAction(SemanticsActions.RequestFocus)
            // The focused row turns white, so its title turns dark.
            val layout = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText("S02E01 · Frontera (47 min)").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // A luminance below 0.1 means near-black text, which this screen uses for the focused
            // row.
            assertTrue(layout.single().layoutInput.style.color.luminance() < 0.1f)
            row.performKeyInput { pressKey(Key.Enter) }
        } else {
            compose.waitForText("EPISODIO 02")
            compose.onNodeWithText("La deuda").assertExists()
            compose.onNodeWithText("Temporada 2").performClick()
            compose.waitForText("Frontera")
            compose.onNodeWithText("Frontera").performClick()
        }
        // Season 2's episode plays as ts while 300101 played as mp4, so the extension in the route
        // comes from each episode.
        compose.waitForText("player episode/300201/ts/3001")
        // The two pops go back past the player and the episode list, so progress is recorded while
        // details is showing.
        back(); back()
        progress("episode", "300102", "3001")
        // Progress on episode 300102 labels the button with its number within season 1, 2, not its
        // id.
        compose.waitForText("Reanudar episodio 2")
        click("Reanudar episodio 2")
        compose.waitForText("player episode/300102/mp4/3001")
    }
}
