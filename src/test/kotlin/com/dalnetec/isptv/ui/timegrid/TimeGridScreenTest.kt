package com.dalnetec.isptv.ui.timegrid

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.StubData
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.ui.Routes11
import com.dalnetec.isptv.ui.navigation.Routes
import com.dalnetec.isptv.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The preview plays through the app's LibVLC singleton: this test gets a sandbox of its own (an
// instrumented package nothing lives in), so the player it leaves behind reaches no other test.
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "w1280dp-h800dp", instrumentedPackages = ["com.dalnetec.isptv.ui.timegrid.isolated"])
class TimeGridScreenTest {
    /**
     * composeHost() gives a pair: its first is the JUnit rule and its second is the handle that
     * sets and queries the Compose content.
     */
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubData()

    @Before
    fun setUp() {
        stub.start()
        val app = RuntimeEnvironment.getApplication() as App
        // runBlocking finishes clearing, saving and loading before any test renders the screen.
        runBlocking {
            // Clearing first means no session saved by an earlier test takes part.
            app.sessionStore.clearSession()
            app.sessionStore.saveSession("demo1", "pass1", "http://127.0.0.1:8089", "", "manual")
            app.brandingRepository.load()
        }
    }

    /**
     * Stopping the server frees its port for the next test's server.
     */
    @After
    fun tearDown() = stub.stop()

    @Test
    fun guideShowsCategoriesChannelsFocusedProgrammeAndOpensTheLivePlayer() {
        compose.setContent { Routes11(Routes.TIMEGRID) }
        // The design's live category opens with its first channel focused: programme, progress and next.
        compose.waitForText("Noticiero Matutino")
        compose.onNodeWithText("Categorías").assertExists()
        compose.onNodeWithText("Cine").assertExists()
        compose.onNodeWithText("Noticias 24 Horas").assertExists()
        // substring = true matches a node whose text only contains this title.
        compose.onNodeWithText("Análisis Político", substring = true).assertExists()
        // fetchSemanticsNode fails unless exactly one node carries ProgressBarRangeInfo.
        val progress = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        // The programme must be about halfway: anything from 0.45 to 0.55 passes.
        assertEquals(0.5f, progress, 0.05f)
        compose.onNodeWithText("Canal 5 Noticias").performClick()
        // The click is checked by waiting for the player route text for live/101 in category 1.
        compose.waitForText("player live/101?cat=1")
    }
}
