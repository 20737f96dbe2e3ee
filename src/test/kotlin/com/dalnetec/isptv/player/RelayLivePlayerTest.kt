/*
 * Tests RelayLivePlayer and VlcRelay with the Compose host, the shadow decoder and the local
 * server. The first test plays a source through the relay and waits until LivePlaybackRoutes flags
 * that URL as needing relay, with no offline report along the way. The second test starts the
 * relay on a failing URL and lets that failure land with nobody waiting. It then restarts the
 * relay on a working URL and expects awaitReady to answer true.
 */
package com.dalnetec.isptv.player

import android.app.Application
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RelayLivePlayerTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = stubServer()

    @Before fun start() { installShadowDecoders(); server.startWhenFree() }
    @After fun stop() = server.stop()

    @Test
    fun relaysSourceThroughVlcToExoAndRemembersTheRoute() {
        val context = RuntimeEnvironment.getApplication()
        val source = stubUrl("/live/demo1/pass1/101.ts")
        val offline = mutableListOf<Boolean>()
        // Starts with no relay flag, so setting the flag can only come from this playback.
        assertFalse(LivePlaybackRoutes.needsRelay(context, source))
        compose.setContent { RelayLivePlayer(sourceUrl = source, onOffline = { offline += it }) }
        // Exo appears once VlcRelay serves the source on its local port.
        compose.waitFor { compose.giveSurfaces() }
        // A painted frame marks the relay route as needed for this URL.
        compose.waitFor(20_000) { LivePlaybackRoutes.needsRelay(context, source) }
        assertEquals(false, offline.last())
        // Every offline report was false, not just the last one.
        assertTrue(offline.none { it })
    }

    @Test
    fun restartedRelayWaitsForItsNewSource() {
        val relay = VlcRelay(RuntimeEnvironment.getApplication())
        // Channel 104 is offline on the server: its failure arrives with nobody waiting for it.
        relay.start(stubUrl("/live/demo1/pass1/104.ts"))
        // Passes 3 s of real time through waitFor, which keeps the main looper running so the
        // first source's failure is delivered.
        val until = System.currentTimeMillis() + 3_000
        compose.waitFor { System.currentTimeMillis() > until }
        relay.start(stubUrl("/live/demo1/pass1/101.ts"))
        var ready: Boolean? = null
        // awaitReady suspends on the main looper, which waitFor keeps pumping; ready stays null
        // until it answers.
        MainScope().launch { ready = relay.awaitReady() }
        compose.waitFor(20_000) { ready != null }
        // The relay is stopped once the answer is in, before the result is checked.
        relay.stop()
        assertEquals(true, ready)
    }
}
