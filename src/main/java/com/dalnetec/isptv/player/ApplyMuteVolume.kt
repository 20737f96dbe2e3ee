package com.dalnetec.isptv.player

import androidx.compose.runtime.State
import org.videolan.libvlc.MediaPlayer

/**
 * Reads the mute state at call time: 0 when muted, otherwise 100.
 */
private fun applyMuteVolume(player: MediaPlayer, latestMuted: State<Boolean>) {
    player.volume = if (latestMuted.value) 0 else 100
}
