/*
 * Runs LivePlayerScreen with the VLC player type against a server from stubServer(). Each test
 * opens the player route through openPlayer and polls the UI with until(). The tests cover zapping
 * within a category, the offline notice and its retry, the audio-track dialog and the channel
 * list. setUp starts the server and logs demo1 in with "vlc"; tearDown restores "internal", drains
 * VLC and always stops the server.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.dalnetec.isptv.App
import com.dalnetec.isptv.player.closeAndDrainVlc
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.player.stubServer
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class LivePlayerScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = stubServer()

    /**
     * Logging in with "vlc" makes the live screen use the VLC engine, which is what the
     * audio-track dialog reads from.
     */
    @Before fun setUp() { stub.startWhenFree(); compose.app.sessionStore.loginWith("vlc") }
    @After fun tearDown() {
        // Leave the shared store's player type as its default reads.
        try {
            // The finally block still stops the server if resetting the player type or draining
            // VLC throws.
            runBlocking { compose.app.sessionStore.setPlayerType("internal") }
            compose.closeAndDrainVlc()
        } finally {
            stub.stop()
        }
    }

    /**
     * Unlike an assertion, this returns false when the text is missing, so it can be polled inside
     * until().
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sends keys to the root node, so they reach the player whatever element has focus.
     */
    private fun key(k: Key) = compose.onRoot().performKeyInput { pressKey(k) }

    @Test
    fun channelPlaysAndUpDownZapsWithinTheCategory() {
        compose.openPlayer(Routes.player("live", "101", "1"))
        compose.until { has("Canal 5 Noticias") && has("Canales") }
        // The stand-in plays the stream: no offline notice.
        Thread.sleep(1_500)
        compose.waitForIdle()
        assertEquals(false, has("Canal no disponible"))
        // Category 1 holds 101 and 102: down goes to the neighbour, and both ends wrap.
        key(Key.DirectionDown)
        compose.until { has("Noticias 24 Horas") }
        key(Key.DirectionDown)
        compose.until { has("Canal 5 Noticias") }
        key(Key.DirectionUp)
        compose.until { has("Noticias 24 Horas") }
    }

    @Test
    fun deadStreamShowsOfflineAndOkRetunes() {
        // 104 is offline on the server; up zaps to 103, whose stream ends when the server goes away.
        compose.openPlayer(Routes.player("live", "104", "2"))
        compose.until { has("Canal no disponible") }
        // The notice's retry button shows its word.
        compose.onNode(hasText("Reintentar") and hasParent(hasClickAction() and hasAnySibling(hasText("Canal no disponible"))), true).assertExists()
        key(Key.DirectionUp)
        compose.until { has("Deportes Total HD") && !has("Canal no disponible") }
        // Stopping the server ends channel 103's stream, which must bring the offline notice back.
        stub.stop()
        compose.until { has("Canal no disponible") }
        stub.startWhenFree()
        // With the server running again, the centre key retries playback and the notice goes away.
        key(Key.DirectionCenter)
        compose.until { !has("Canal no disponible") }
    }

    @Test
    fun audioDialogSelectsAndChannelListJumps() {
        compose.openPlayer(Routes.player("live", "101", "1"))
        compose.until { has("Canales") }
        // Menu opens the audio tracks VLC reports; choosing one closes the dialog.
        key(Key.Menu)
        compose.until { has("● Track 1") }
        compose.onNodeWithText("● Track 1").performClick()
        // The dialog's "Cerrar" text disappearing shows that choosing a track closed the dialog.
        compose.until { !has("Cerrar") }
        compose.onNodeWithText("Canales").performClick()
        compose.until { has("Noticias 24 Horas") }
        // Choosing from the list both closes it and switches the banner, so the old channel's name
        // must be gone.
        compose.onNodeWithText("Noticias 24 Horas").performClick()
        // The list closes and the banner shows the new channel.
        compose.until { has("Noticias 24 Horas") && !has("Canal 5 Noticias") }
    }
}
