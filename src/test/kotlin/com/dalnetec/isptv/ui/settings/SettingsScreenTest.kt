package com.dalnetec.isptv.ui.settings

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.player.waitFor
import com.dalnetec.isptv.ui.Routes11
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Settings outlive clearSession and the session store is one per sandbox: these tests get a sandbox
// of their own (an instrumented package nothing lives in), so their settings reach no other test.
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp", instrumentedPackages = ["com.dalnetec.isptv.ui.settings.isolated"])
class SettingsScreenTest(private val device: DeviceType) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun devices() = listOf(arrayOf<Any>(DeviceType.TV), arrayOf<Any>(DeviceType.MOBILE))
    }

    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubData()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        stub.start()
        runBlocking {
            // The store outlives each test's App in the sandbox: start from no hidden categories and no margin.
            app.sessionStore.clearSession()
            app.sessionStore.setScreenMargin(0)
            app.sessionStore.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
            app.brandingRepository.load()
        }
    }

    @After
    fun tearDown() = stub.stop()

    /** Opens a setting; on mobile the list gives way to its options, "‹ Ajustes" goes back. */
    private fun open(title: String) {
        if (device == DeviceType.MOBILE && compose.onAllNodesWithText("‹ Ajustes").fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText("‹ Ajustes").performClick()
        // The settings list is lazy: rows below the fold are composed once scrolled to.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title)[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun marginHiddenCategoryAndLogout() {
        compose.setContent { Routes11(Routes.SETTINGS, device) }
        compose.waitForText("Margen de pantalla")
        open("Margen de pantalla")
        repeat(3) { compose.onNodeWithText("+").performClick() }
        compose.waitForText("3 %")
        compose.waitFor { runBlocking { app.sessionStore.screenMargin.first() } == 3 }

        open("Ocultar categorías de TV")
        compose.waitForText("Deportes")
        compose.onNodeWithText("Deportes").performClick()
        compose.waitFor { runBlocking { app.sessionStore.hiddenLive.first() } == listOf("2") }

        open("Mi cuenta")
        compose.waitForText("demo1")

        open("Cerrar sesión")
        compose.onAllNodesWithText("Cerrar sesión").fetchSemanticsNodes().size.let { n ->
            compose.onAllNodesWithText("Cerrar sesión")[n - 1].performClick()
        }
        compose.waitForText("login")
        assertEquals("", runBlocking { app.sessionStore.user.first() })
    }
}
