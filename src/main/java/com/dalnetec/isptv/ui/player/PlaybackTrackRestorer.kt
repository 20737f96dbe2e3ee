package com.dalnetec.isptv.ui.player

import org.videolan.libvlc.MediaPlayer

/**
 * Restores the audio and subtitle tracks remembered in the snapshot when the
 * player offers them (subtitle id -1 turns subtitles off), then reports
 * playback to the snapshot.
 */
internal class PlaybackTrackRestorer(
    private val snapshot: VodPlaybackSnapshot,
) {
    operator fun invoke(player: MediaPlayer) {
        snapshot.selectedAudioTrack?.let { audioTrackId ->
            val id = audioTrackId.toInt()
            // Nothing is set when the player lists no audio tracks or lacks the remembered id.
            player.audioTracks?.any { it.id == id }?.let { found ->
                if (found) {
                    player.setAudioTrack(id)
                }
            }
        }
        snapshot.selectedSubtitleTrack?.let { subtitleTrackId ->
            val id = subtitleTrackId.toInt()
            // -1 needs no lookup since it turns subtitles off; other ids must appear in spuTracks.
            val available = id == -1 || player.spuTracks?.any { it.id == id } == true
            if (available) {
                player.setSpuTrack(id)
            }
        }
        // Runs whether or not any track was restored.
        snapshot.onPlaying(player)
    }
}
