package com.dalnetec.isptv.player

import org.videolan.libvlc.MediaPlayer

/**
 * Clearing the listener before stop keeps stop-time events from reaching callbacks.
 */
private suspend fun stopSessionAfterPoll(session: VlcPlayerSession, player: MediaPlayer) {
    player.setEventListener(null)
    session.stop()
}
