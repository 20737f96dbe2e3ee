package com.dalnetec.isptv.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import com.dalnetec.isptv.player.ffmpeg.FfmpegExtractorLivePlayer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FfmpegExtractorLivePlayerTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val server = stubServer()

    @Before fun start() { installShadowDecoders(); server.startWhenFree() }
    @After fun stop() = server.stop()

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playsLiveUrlAndShowsDeadUrlError() {
        // The native demuxer is the stand-in tsdemux library (stubs/tsdemux) over Debian's FFmpeg.
        var url by mutableStateOf(stubUrl("/live/demo1/pass1/101.ts"))
        compose.setContent { FfmpegExtractorLivePlayer(url, "VLC/3.0.20 LibVLC/3.0.20 (Android)") }
        compose.waitFor { compose.giveSurfaces() }
        // The first frame's text gives way to the next state, READY (3), as soon as that comes.
        compose.waitFor(20_000) { shows("PRIMER FOTOGRAMA PINTADO") || shows("estado=3") }
        // The decoder was fed the stream's samples, not empty buffers.
        assertTrue(videoInputBytes > 0)
        // Channel 104 is offline on the server (404): the demuxer cannot open it. The error's text
        // gives way at once to IDLE (1); the log keeps the error.
        url = stubUrl("/live/demo1/pass1/104.ts")
        compose.waitFor(20_000) { shows("estado=1") }
        assertTrue(ShadowLog.getLogsForTag("ISPTV-FFMPEG").any { it.msg.contains("ERROR_CODE_IO") })
    }
}
