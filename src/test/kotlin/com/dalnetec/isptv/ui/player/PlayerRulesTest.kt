/*
 * Tests the pure player rules directly, without any screen. It covers which live engine is picked
 * and the order engines fall back in, when and from where a VOD resumes, and how often playback
 * progress is written. The progress test sets up a VodPlaybackSnapshot with a recording writer and
 * a VlcPlayerSession over a real LibVLC MediaPlayer. It then calls vodPositionTick repeatedly with
 * shared counters and counts the writes.
 */
package com.dalnetec.isptv.ui.player

import android.app.Application
import androidx.compose.runtime.mutableLongStateOf
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.player.VlcPlayerSession
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerRulesTest {
    @Test
    fun livePlayerChoiceAndFallbackOrder() {
        // "vlc" always picks VLC. Otherwise a relay need picks RELAY, and anything else picks EXO.
        // Fallback goes EXO, then RELAY, then VLC, and VLC returns itself as the last step.
        assertEquals(LiveEngine.VLC, liveEngineFor("vlc", needsRelay = true))
        assertEquals(LiveEngine.RELAY, liveEngineFor("internal", needsRelay = true))
        assertEquals(LiveEngine.EXO, liveEngineFor("internal", needsRelay = false))
        assertEquals(LiveEngine.EXO, liveEngineFor("external", needsRelay = false))
        assertEquals(LiveEngine.RELAY, nextLiveEngine(LiveEngine.EXO))
        assertEquals(LiveEngine.VLC, nextLiveEngine(LiveEngine.RELAY))
        assertEquals(LiveEngine.VLC, nextLiveEngine(LiveEngine.VLC))
    }

    @Test
    fun vodResumeThresholdsAndPrecedence() {
        // Under 5 s starts from the beginning; VLC's start-time is in seconds.
        assertNull(vodStartTimeOption(4_999L))
        assertEquals(":start-time=5.0", vodStartTimeOption(5_000L))
        assertEquals(":start-time=83.5", vodStartTimeOption(83_500L))
        // The writer ignores its arguments here, because only the chosen start position is
        // checked.
        val snapshot = VodPlaybackSnapshot { _, _, _, _ -> }
        // Before any playback has begun, the saved 83 500 ms is used.
        assertEquals(83_500L, vodStartPosition(false, snapshot, 83_500L))
        snapshot.beginPlayback(SessionCredentials("s", "u", "p"), 12_000L, paused = false)
        // Once playback has begun at 12 000 ms, the snapshot's position wins over the saved value.
        assertEquals(12_000L, vodStartPosition(false, snapshot, 83_500L))
        // A true first argument gives 0 whatever position is available.
        assertEquals(0L, vodStartPosition(true, snapshot, 83_500L))
        // A finished snapshot also starts over from 0.
        snapshot.finished = true
        assertEquals(0L, vodStartPosition(false, snapshot, 83_500L))
    }

    @Test
    fun progressIsPersistedEveryTenthTick() {
        val writes = mutableListOf<Long>()
        val snapshot = VodPlaybackSnapshot { _, position, _, _ -> writes += position }
        val session = VlcPlayerSession(MediaPlayer(LibVLC(RuntimeEnvironment.getApplication())))
        val player = session.player
        snapshot.beginPlayback(SessionCredentials("s", "u", "p"), 0L, paused = false)
        snapshot.onPlaying(player)
        // The seek sets the position that later writes report, 60 000 ms.
        snapshot.seek(player, 60_000L, remainPaused = false)
        val ticks = AtomicInteger()
        val pending = AtomicBoolean(true)
        val position = mutableLongStateOf(0L)
        // Nine ticks write nothing. The pending flag is cleared during them.
        repeat(9) { vodPositionTick(snapshot, session, 1, position, mutableLongStateOf(0L), ticks, pending, player) }
        assertEquals(emptyList<Long>(), writes)
        assertEquals(false, pending.get())
        // The tenth tick makes the first write, of the seeked 60 000 ms.
        vodPositionTick(snapshot, session, 1, position, mutableLongStateOf(0L), ticks, pending, player)
        assertEquals(listOf(60_000L), writes)
        // Ten more ticks give exactly one more write, so a write happens every tenth tick.
        repeat(10) { vodPositionTick(snapshot, session, 1, position, mutableLongStateOf(0L), ticks, pending, player) }
        assertEquals(2, writes.size)
    }
}
