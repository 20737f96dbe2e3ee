/*
 * Wraps a plain ExoPlayer built without PlayerFactory's settings.
 */
package com.dalnetec.isptv.player

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

class PlayerManager(context: Context) {

    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    /**
     * setMediaItem replaces any current item, so each call switches to the new URL at
     * startPositionMs.
     */
    fun play(url: String, startPositionMs: Long = 0L) {
        player.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        player.prepare()
        player.playWhenReady = true
    }

    fun stop() {
        player.stop()
    }

    fun release() {
        player.release()
    }
}
