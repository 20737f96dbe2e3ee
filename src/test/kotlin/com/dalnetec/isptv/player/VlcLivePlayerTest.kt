package com.dalnetec.isptv.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VlcLivePlayerTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = stubServer()

    @Before fun start() { server.startWhenFree() }
    @After fun stop() { try { compose.closeAndDrainVlc() } finally { server.stop() } }

    @Test
    fun playsLiveUrlAndMarksDeadUrlOffline() {
        val buffering = mutableListOf<Boolean>()
        val offline = mutableListOf<Boolean>()
        var frames = 0
        var url by androidx.compose.runtime.mutableStateOf(stubUrl("/live/demo1/pass1/101.ts"))
        compose.setContent {
            VlcLivePlayer(url = url, onBuffering = { buffering += it }, onOffline = { offline += it }, onFirstFrame = { frames++ })
        }
        // Buffering starts, then Playing ends it with the channel online and its first frame reported.
        compose.waitFor(30_000) { buffering.size >= 2 && buffering.last() == false }
        assertEquals(true, buffering.first())
        assertEquals(false, offline.last())
        assertEquals(1, frames)
        // Channel 104 is offline on the server: the open fails and the player marks it offline.
        url = stubUrl("/live/demo1/pass1/104.ts")
        compose.waitFor { offline.lastOrNull() == true }
        assertTrue(buffering.last() == false)
    }

    @Test
    fun watchdogRecoversThreeTimesThenLeavesChannelOffline() {
        var starts = 0
        val offline = mutableListOf<Boolean>()
        // The 4 s clip served as a file ends and each end reads as the channel going offline, a
        // first-frame callback or not.
        compose.setContent {
            VlcLivePlayer(
                url = stubUrl("/media/live.ts"),
                onBuffering = { if (it) starts++ },
                onOffline = { offline += it },
                onFirstFrame = {},
            )
        }
        // The compose clock runs 4x real time here, so the watchdog's ticks and backoff pass quickly.
        compose.waitFor(20_000, clockStepMs = 200) { offline.lastOrNull() == true }
        val firstStarts = starts
        compose.waitFor(90_000, clockStepMs = 200) { starts == firstStarts + 3 && offline.last() }
        // No fourth recovery: the channel stays offline.
        runCatching { compose.waitFor(8_000, clockStepMs = 200) { starts > firstStarts + 3 } }
        assertEquals(firstStarts + 3, starts)
        assertTrue(offline.last())
    }
}
