package com.dalnetec.isptv.player

import org.videolan.libvlc.MediaPlayer

/**
 * The listener goes first; otherwise events fired during stop would still reach it.
 */
private suspend fun stopSessionOnObserve(session: VlcPlayerSession, player: MediaPlayer) {
    player.setEventListener(null)
    session.stop()
}
