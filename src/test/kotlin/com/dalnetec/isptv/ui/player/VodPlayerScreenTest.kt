/*
 * Drives the in-app player with Compose tests against a local stub server. It checks three things:
 * a movie saves its position and watch history when the user leaves, an episode records its series
 * resume point, and choosing the external player hands the stream to another app by intent.
 * composeHost supplies both the JUnit rule and the test handle. setUp starts the stub and logs in.
 * tearDown resets the player type and closes VLC; its finally stops the stub even if either of
 * those throws. playSeekAndLeave is shared by the first two tests, which then poll the store
 * because it is written only after the screen is left.
 */
package com.dalnetec.isptv.ui.player

import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipe
import androidx.navigation.NavHostController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.player.closeAndDrainVlc
import com.dalnetec.isptv.player.composeHost
import com.dalnetec.isptv.player.startWhenFree
import com.dalnetec.isptv.player.stubServer
import com.dalnetec.isptv.data.prefs.SeriesResume
import com.dalnetec.isptv.ui.navigation.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VodPlayerScreenTest {
    private val host = composeHost()
    @get:Rule val rules = host.first
    private val compose = host.second
    private val stub = stubServer()
    /**
     * A getter, so each use reads the session store of compose.app at that moment instead of one
     * captured when the test object is built.
     */
    private val store get() = compose.app.sessionStore

    /**
     * loginWith gets "internal", the same value tearDown writes back with setPlayerType; the
     * external test overrides it after setUp.
     */
    @Before fun setUp() { stub.startWhenFree(); store.loginWith("internal") }
    @After fun tearDown() {
        // Leave the shared store's player type as its default reads.
        try {
            runBlocking { compose.app.sessionStore.setPlayerType("internal") }
            compose.closeAndDrainVlc()
        } finally {
            stub.stop()
        }
    }

    /**
     * True when at least one node has exactly this text, since substring matching is off by
     * default.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * One press, down and up, of k sent to the root node.
     */
    private fun key(k: Key) = compose.onRoot().performKeyInput { pressKey(k) }
    /**
     * Goes through the activity's back dispatcher on the UI thread, the same path a system back
     * press takes.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Waits until the player's clock shows 0:1x; its one-second position ticks run on the compose clock. */
    private fun showsTenSeconds() = compose.until {
        // Each poll moves the compose clock one second. The substring "0:1" then matches any
        // reading from 0:10 to 0:19.
        compose.mainClock.advanceTimeBy(1_000L)
        compose.onAllNodesWithText("0:1", substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Plays [route] until VLC reports playing, pauses, seeks 10 s ahead (the stand-in film lasts a minute) and goes back. */
    private fun playSeekAndLeave(route: String): NavHostController {
        val nav = compose.openPlayer(route)
        // "Pausa" shows while playing. After the centre key it turns to "Reproducir", confirming
        // the pause before the seek.
        compose.until { has("Pausa") }
        key(Key.DirectionCenter)
        compose.until { has("Reproducir") }
        key(Key.DirectionRight)
        // The seek runs on VLC's command queue, which the close drops: back once the clock shows it.
        showsTenSeconds()
        back()
        // Back returns to the "start" destination, which is where openPlayer began.
        compose.until { nav.currentDestination?.route == "start" }
        return nav
    }

    @Test
    fun movieSavesItsPositionOnBackAndTheNextOpenResumes() {
        val route = Routes.player("vod", "2002", ext = "ts")
        val nav = playSeekAndLeave(route)
        // The position is written after the screen closes, so this polls for a nonzero value
        // before checking its range.
        compose.until { runBlocking { store.getPosition("vod-2002") } > 0L }
        // The 10 s seek from a paused start near zero gives about 10_000 ms. The range allows up
        // to 2 s more, so 12_500 would fail.
        assertTrue(runBlocking { store.getPosition("vod-2002") } in 10_000L..12_000L)
        assertEquals(listOf("2002"), runBlocking { store.watchHistory("movies").first() })
        // The next open starts from the saved position.
        compose.runOnUiThread { nav.navigate(route) }
        compose.until { has("Pausa") }
        showsTenSeconds()
        // On a phone, a slow swipe up on the right half (many small steps) raises the volume.
        val audio = compose.activity.getSystemService(AudioManager::class.java)!!
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Drags at 75 % of the width from 70 % to 30 % of the height over 1_000 ms. On an 800 px
        // tall root that is y 560 to 240.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.75f, height * 0.7f), Offset(width * 0.75f, height * 0.3f), 1_000L) }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
    }

    @Test
    fun episodeSavesSeriesResume() {
        playSeekAndLeave(Routes.player("episode", "300201", ext = "ts", series = "3001"))
        // The series resume is also written after leaving, hence the poll before the exact
        // comparison.
        compose.until { runBlocking { store.seriesResume("3001") } != null }
        assertEquals(SeriesResume("300201", "ts"), runBlocking { store.seriesResume("3001") })
    }

    @Test
    fun externalPlayerGetsTheStreamIntent() {
        // Set before openPlayer so the screen reads "external" when it opens.
        runBlocking { store.setPlayerType("external") }
        val nav = compose.openPlayer(Routes.player("vod", "2001", ext = "mp4"))
        val shadow = shadowOf(compose.app)
        var intent: Intent? = null
        // nextStartedActivity removes what it returns, so the loop keeps the first non-null intent
        // instead of polling it away.
        compose.until { intent = intent ?: shadow.nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("org.videolan.vlc", intent!!.`package`)
        // The URL is the stub base, then /movie/, the logged-in user and password, the stream id
        // and the route's extension.
        assertEquals("http://127.0.0.1:8089/movie/demo1/pass1/2001.mp4", intent!!.dataString)
        compose.until { nav.currentDestination?.route == "start" }
        // Null here means the hand-off started exactly one activity.
        assertNull(shadow.nextStartedActivity)
    }
}
