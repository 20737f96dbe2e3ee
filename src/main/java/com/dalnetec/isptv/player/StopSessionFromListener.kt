package com.dalnetec.isptv.player

import org.videolan.libvlc.MediaPlayer

/**
 * Detach the listener before stopping so shutdown events reach no callback.
 */
private suspend fun stopSessionFromListener(session: VlcPlayerSession, player: MediaPlayer) {
    player.setEventListener(null)
    session.stop()
}
