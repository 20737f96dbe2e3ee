package com.dalnetec.isptv.ui.player

import com.dalnetec.isptv.player.VlcPlayerSession
import org.videolan.libvlc.MediaPlayer

/**
 * Detaches the listener, saves the final position and stops the session.
 */
internal class VodPlaybackStopper(
    private val session: VlcPlayerSession,
    private val snapshot: VodPlaybackSnapshot,
) {
    suspend operator fun invoke(player: MediaPlayer) {
        // Detached first so no events arrive while the final position is saved and the session
        // stops.
        player.setEventListener(null)
        // Capture and persist the final position before stopping.
        snapshot.capture(player)
        snapshot.persist()
        session.stop()
    }
}
