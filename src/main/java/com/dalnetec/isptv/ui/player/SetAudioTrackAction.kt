package com.dalnetec.isptv.ui.player

import org.videolan.libvlc.MediaPlayer

internal class SetAudioTrackAction(
    private val opt: AudioOption,
) : suspend (MediaPlayer) -> Unit {
    /** Selects the chosen audio track on the player. */
    override suspend operator fun invoke(player: MediaPlayer) {
        // opt.id is passed unchanged as the VLC audio track id.
        player.setAudioTrack(opt.id)
    }
}
