package com.dalnetec.isptv.ui.player

import org.videolan.libvlc.MediaPlayer

/**
 * Close callback: capture the final position, mark the snapshot finished when
 * playback had completed at dispose time, then persist.
 */
internal class PlaybackDisposeCallback(
    private val snapshot: VodPlaybackSnapshot,
    private val completedAtDispose: Boolean,
) : ((MediaPlayer) -> Unit) {
    override fun invoke(it: MediaPlayer) {
        snapshot.capture(it)
        // completion state as read when the screen was disposed
        if (completedAtDispose) {
            // Set after capture and before persist, so the saved record carries the finished flag.
            snapshot.finished = true
        }
        snapshot.persist()
    }
}
