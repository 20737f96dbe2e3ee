/*
 * Checks that IntroPlayer calls its done callback once for each way the intro can end: the clip
 * playing out, a source that fails, and the Skip button. url lives in Compose state, so assigning
 * it recomposes IntroPlayer with a new source. The done counter lets each wait expect exactly one
 * more call. The stub is started inside the test with startWhenFree.
 */
package com.dalnetec.isptv.ui.splash

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalnetec.isptv.player.closeAndDrainVlc
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.player.waitFor
import com.dalnetec.isptv.player.startWhenFree
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntroPlayerTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = StubServer(File("stubs/data.json"))

    // The VLC sessions close before the next test, so none is left waiting on this test's main looper.
    @After fun stop() = try { compose.closeAndDrainVlc() } finally { stub.stop() }

    @Test
    fun introEndsAtVideoEndOnErrorAndOnSkip() {
        stub.startWhenFree()
        // Counts done calls; each wait expects the previous value plus one.
        var done = 0
        // The 4 s clip, so the intro ends within the wait.
        var url by mutableStateOf("http://127.0.0.1:8089/media/live.ts")
        compose.setContent { IntroPlayer(url) { done++ } }
        compose.waitFor { done == 1 }
        // Recomposes with a source the test expects to fail, so the second call comes from the
        // error path.
        url = "http://127.0.0.1:8089/media/missing.mp4"
        compose.waitFor { done == 2 }
        // Skip is pressed while the failed source is shown, giving the third call.
        compose.onNodeWithText("Skip").performClick()
        compose.waitFor { done == 3 }
    }
}
