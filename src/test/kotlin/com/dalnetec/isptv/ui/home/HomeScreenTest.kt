/*
 * Runs HomeScreen in a small NavHost whose player and login destinations are plain text, and
 * checks the route and its arguments rather than those screens. One StubData server serves the
 * whole class and can be changed per test with set. Each test saves demo1 with its own activation
 * code, hides live entry 3, sets the content and waits for the channel list. waitFor advances the
 * looper clock by 50 ms per round alongside real sleeps. This lets the view model's delays run out
 * while network answers arrive.
 */
package com.dalnetec.isptv.ui.home

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.ui.navigation.Routes
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, instrumentedPackages = ["org.videolan.libvlc"])
class HomeScreenTest {
    /**
     * composeHost returns the rule chain and the compose rule as one pair, so both fields refer to
     * the same rule.
     */
    private val host = composeHost()

    @get:Rule
    val rules = host.first
    private val rule = host.second
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var nav: NavHostController

    companion object {
        /** One stand-in for the class: the port is shared with other test runs on this machine. */
        private val stub = StubData()

        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Up to 20 attempts swallow BindException while another run holds the port. The last
            // start outside the loop lets a 21st failure throw and fail the class.
            repeat(20) { try { stub.start(); return } catch (_: java.net.BindException) {} }
            stub.start()
        }

        @JvmStatic
        @AfterClass
        fun stopStub() = stub.stop()
    }

    /**
     * Each round costs about 50 ms of looper time plus a 50 ms sleep. The default of 15 gives 300
     * rounds.
     */
    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) {
        repeat(seconds * 20) {
            // The looper clock keeps pace with real time, so the view model's delays run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("condition not reached")
    }

    /**
     * Matching on substrings means text inside a longer label still counts, such as a count within
     * a status line.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * This is null until the NavHost has a current back stack entry.
     */
    private fun route() = nav.currentBackStackEntry?.destination?.route

    /** Logged in as demo1 (activation code [code]) with the design loaded, then the home on [device]. */
    private fun home(device: DeviceType, code: String = "ABC123") {
        runBlocking {
            app.brandingRepository.load()
            app.sessionStore.saveSession("demo1", "pass1", "http://127.0.0.1:8089", code, "manual")
            app.sessionStore.setHidden("live", listOf("3"))
        }
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Routes.HOME) {
                composable(Routes.HOME) { HomeScreen(device, nav) }
                composable(Routes.PLAYER) { Text("player") }
                composable(Routes.LOGIN) { Text("login") }
            }
        }
        // Canal 5 Noticias showing means the channel list has loaded before any test step runs.
        waitFor { shown("Canal 5 Noticias") }
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    fun tvHomeBrowsesPreviewsUpdatesAndOpensTheLivePlayer() {
        home(DeviceType.TV)
        assertFalse(shown("Cine"))
        // The first channel takes focus; focusing another shows its programme.
        rule.onNodeWithText("Noticias 24 Horas").performSemanticsAction(SemanticsActions.RequestFocus)
        waitFor { shown("A continuación") && shown("Noticias 24 Horas") }
        // Actualizar reloads the list. The test waits for the 4 canales count, then dismisses the
        // dialog with Aceptar.
        rule.onNodeWithText("Actualizar").performClick()
        waitFor { shown("4 canales") }
        waitFor { shown("Aceptar") }
        rule.onNodeWithText("Aceptar").performClick()
        rule.onNodeWithText("Mi Cuenta").performClick()
        waitFor { shown("31/12/2030") }
        rule.onNodeWithText("Cerrar").performClick()
        // The channel name can show in more than one node, so requiring a click action picks the
        // list row.
        rule.onNode(hasText("Noticias 24 Horas") and hasClickAction()).performClick()
        waitFor { route() == Routes.PLAYER }
        // The player route carries the channel's id, 102, in its id argument.
        assertEquals("102", nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test
    fun mobileOpensTheCurrentChannelAndLogsOut() {
        home(DeviceType.MOBILE, code = "MOB111")
        // The first tap makes the channel current, the second opens it.
        rule.onNodeWithText("Noticias 24 Horas").performClick()
        // The preview now shows the channel's name too: the list row is the last node.
        rule.onAllNodes(hasText("Noticias 24 Horas")).onLast().performClick()
        waitFor { route() == Routes.PLAYER }
        assertEquals("102", nav.currentBackStackEntry?.arguments?.getString("id"))
        // The pop returns to home, where the logout button is.
        rule.runOnUiThread { nav.popBackStack() }
        rule.onNodeWithContentDescription("Cerrar sesión").performClick()
        rule.onAllNodes(hasText("Cerrar sesión"))[1].performClick()
        waitFor { route() == Routes.LOGIN }
        // Logging out must clear the stored credentials, not only change the route.
        runBlocking { assertFalse(app.sessionStore.credentials().isAuthenticated) }
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    fun deactivatedDeviceShowsSessionEndedThenLogin() {
        // Only DEV777 is marked deactivated, and the other tests log in with other codes, so this
        // change to the shared server does not reach them.
        stub.set("deactivated", JsonArray(listOf(JsonPrimitive("DEV777"))))
        home(DeviceType.TV, code = "DEV777")
        // Moving the looper clock 31 s ahead lets work delayed within that span run now instead of
        // after a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor { shown("Sesión finalizada") }
        waitFor { shown("Aceptar") }
        rule.onNodeWithText("Aceptar").performClick()
        waitFor { route() == Routes.LOGIN }
    }
}
