package com.dalnetec.isptv.player

import org.videolan.libvlc.MediaPlayer

/**
 * The listener is removed first so events raised while stopping are not delivered.
 */
private suspend fun stopSessionAndClearListener(session: VlcPlayerSession, player: MediaPlayer) {
    player.setEventListener(null)
    session.stop()
}
