package com.dalnetec.isptv.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VlcLivePlayerTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = StubServer(File("stubs/data.json"))

    @Before fun start() { server.startWhenFree() }
    @After fun stop() = server.stop()

    @Test
    fun playsLiveUrlAndMarksDeadUrlOffline() {
        val buffering = mutableListOf<Boolean>()
        val offline = mutableListOf<Boolean>()
        var url by androidx.compose.runtime.mutableStateOf("http://127.0.0.1:8089/live/demo1/pass1/101.ts")
        compose.setContent {
            VlcLivePlayer(url = url, onBuffering = { buffering += it }, onOffline = { offline += it })
        }
        // Buffering starts, then Playing ends it with the channel online.
        compose.waitFor { buffering.size >= 2 && buffering.last() == false }
        assertEquals(true, buffering.first())
        assertEquals(false, offline.last())
        // Channel 104 is offline on the server: the open fails and the player marks it offline.
        url = "http://127.0.0.1:8089/live/demo1/pass1/104.ts"
        compose.waitFor { offline.lastOrNull() == true }
        assertTrue(buffering.last() == false)
    }
}
