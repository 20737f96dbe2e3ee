/*
 * Drives ExoLivePlayer in the Compose host under Robolectric, using the shadow H.264 decoder and
 * the local server. It first expects the player to pass a failing URL, reach a playing one, report
 * onOffline(false) and paint a frame without exhausting the list. Then the urls state changes to a
 * list where every URL fails, and it expects onExhausted, onOffline(true) and the "Canal no
 * disponible" image.
 */
package com.dalnetec.isptv.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoLivePlayerTest {
    /**
     * The first part is the rule chain that registers ComponentActivity before the compose rule,
     * and the second part is the compose rule itself.
     */
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = stubServer()

    @Before fun start() { installShadowDecoders(); server.startWhenFree() }
    @After fun stop() = server.stop()

    @Test
    fun fallsThroughUrlsToFirstFrameOrOfflineImage() {
        var frames = 0
        var exhausted = 0
        val offline = mutableListOf<Boolean>()
        // Channel 104 is offline on the server (404), 101 plays.
        var urls by mutableStateOf(listOf(stubUrl("/live/demo1/pass1/104.ts"), stubUrl("/live/demo1/pass1/101.ts")))
        compose.setContent {
            ExoLivePlayer(
                urls = urls,
                offlineImage = stubUrl("/img/backdrop.png"),
                onExhausted = { exhausted++ },
                onOffline = { offline += it },
                firstFrameCallback = { frames++ },
            )
        }
        // Frames can only render once each ExoPlayer has a surface, so this waits for a PlayerView
        // to appear and supplies one.
        compose.waitFor { compose.giveSurfaces() }
        compose.waitFor(20_000) { frames > 0 }
        // The last offline report, not any earlier one, must be false once a frame has arrived.
        assertEquals(false, offline.last())
        assertEquals(0, exhausted)

        // Every URL fails: the offline image shows and the list is reported exhausted.
        urls = listOf(stubUrl("/live/demo1/pass1/104.ts"), stubUrl("/live/demo1/pass1/999.ts"))
        compose.waitFor(20_000) { exhausted > 0 }
        assertEquals(true, offline.last())
        compose.onNodeWithContentDescription("Canal no disponible").assertExists()
    }
}
