package com.dalnetec.isptv.ui.player

import com.dalnetec.isptv.data.prefs.SessionCredentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun livePlayerChoiceAndFallbackOrder() {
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
        val snapshot = VodPlaybackSnapshot { _, _, _, _ -> }
        assertEquals(83_500L, vodStartPosition(false, snapshot, 83_500L))
        snapshot.beginPlayback(SessionCredentials("s", "u", "p"), 12_000L, paused = false)
        assertEquals(12_000L, vodStartPosition(false, snapshot, 83_500L))
        assertEquals(0L, vodStartPosition(true, snapshot, 83_500L))
        snapshot.finished = true
        assertEquals(0L, vodStartPosition(false, snapshot, 83_500L))
    }
}
