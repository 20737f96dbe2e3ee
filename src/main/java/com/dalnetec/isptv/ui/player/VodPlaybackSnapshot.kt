/*
 * Tracks a video-on-demand session's resume position, duration, finish flag and track choices
 * against a libVLC MediaPlayer, and hands them to the writeProgress callback. beginPlayback comes
 * first: it sets the owning account and a pending resume seek. prepareAudio mutes when a paused
 * start still has to seek. onPlaying and capture then wait for the player clock to reach the seek
 * target before recording positions, pausing and unmuting. persist writes nothing without an
 * account and, unless finished, until playback has run and a position exists.
 */
package com.dalnetec.isptv.ui.player

import android.os.SystemClock
import com.dalnetec.isptv.data.prefs.SessionCredentials
import org.videolan.libvlc.MediaPlayer

internal class VodPlaybackSnapshot(
    private val writeProgress: (SessionCredentials, Long, Long, Boolean) -> Unit,
) {
    private var account: SessionCredentials? = null
    private var mutedForResume = false
    private var pauseOnStart = false
    private var pendingSeek: Long? = null
    private var seekRequested = false
    private var seekStartedAt = 0L
    private var seekFrom = 0L
    private var hasPlayed = false

    var position: Long = 0L
    var hasPosition: Boolean = false
    var duration: Long = 0L
    var finished: Boolean = false

    var selectedAudioTrack: Int? = null
    var selectedSubtitleTrack: Int? = null

    fun beginPlayback(
        owner: SessionCredentials,
        resume: Long,
        paused: Boolean,
    ) {
        account = owner
        position = resume.coerceAtLeast(0)
        hasPosition = position > 0L
        finished = false
        // A zero resume leaves no pending seek, so onPlaying applies a requested paused start at
        // once.
        pendingSeek = position.takeIf { it > 0L }
        seekRequested = false
        seekStartedAt = 0L
        seekFrom = 0L
        pauseOnStart = paused
    }

    fun prepareAudio(player: MediaPlayer) {
        // Muting only a paused start that still has to seek silences the audio that plays while
        // the clock travels to the target; restoreAudio undoes it.
        mutedForResume = pauseOnStart && pendingSeek != null
        player.volume = if (mutedForResume) 0 else 100
    }

    private fun restoreAudio(player: MediaPlayer) {
        if (mutedForResume) {
            player.volume = 100
            mutedForResume = false
        }
    }

    fun cancelAutomaticPause(player: MediaPlayer) {
        pauseOnStart = false
        if (pendingSeek != null) seekRequested = false
        restoreAudio(player)
    }

    fun onPlaying(player: MediaPlayer) {
        hasPlayed = true
        // With no pending seek nothing waits in capture, so the paused start is applied here;
        // otherwise capture pauses once the seek lands.
        if (pendingSeek == null && pauseOnStart) {
            pauseOnStart = false
            player.pause()
            restoreAudio(player)
        } else {
            capture(player)
        }
    }

    /**
     * A pending target wins over the player clock, so chained seeks start from the requested spot
     * rather than a stale time.
     */
    fun positionForSeek(player: MediaPlayer): Long =
        pendingSeek ?: player.time.coerceAtLeast(0L)

    fun seek(
        player: MediaPlayer,
        target: Long,
        remainPaused: Boolean,
    ) {
        finished = false
        position = target
        hasPosition = true
        pendingSeek = target
        seekRequested = true
        seekStartedAt = SystemClock.elapsedRealtime()
        seekFrom = player.time.coerceAtLeast(0L)
        pauseOnStart = remainPaused
        player.time = target
    }

    fun capture(player: MediaPlayer) {
        if (finished) return

        // VLC player states: 3 = playing, 4 = paused.
        val state = player.playerState
        if (state != 3 && state != 4) return

        hasPlayed = true
        val totalLength = player.length
        val currentPosition = player.time
        if (totalLength > 0L) duration = totalLength

        // A seek is asynchronous. Never point the resume position into the pre-seek part of
        // the file before VLC's clock has actually reached the requested destination.
        pendingSeek?.let { target ->
            val tolerance = 1_500L
            // Example: target 60000 gives earliest 58500; target 1000 gives max(-500, 1) = 1, so a
            // clock still at 0 never counts as arrived.
            val earliest = (target - tolerance).coerceAtLeast(if (target > 0L) 1L else 0L)
            // A forward seek has no upper bound; a backward seek from 90000 to 60000 accepts at
            // most 61500, so the old clock near 90000 is not taken as arrival.
            val latest = if (target >= seekFrom) Long.MAX_VALUE else target + tolerance
            val reachedTarget = currentPosition in earliest..latest
            if (!reachedTarget) {
                if (seekStartedAt == 0L) seekStartedAt = SystemClock.elapsedRealtime()
                // Reissues the seek once while playing if it is not marked requested, for example
                // after cancelAutomaticPause cleared the flag.
                if (state == 3 && !seekRequested && player.isSeekable) {
                    player.time = target
                    seekRequested = true
                }
                // Stop waiting for the seek after five seconds and restore normal playback.
                if (pauseOnStart && SystemClock.elapsedRealtime() - seekStartedAt >= 5_000L) {
                    pauseOnStart = false
                    player.pause()
                    restoreAudio(player)
                }
                return
            }
            pendingSeek = null
            seekRequested = false
            if (pauseOnStart) {
                pauseOnStart = false
                player.pause()
            }
            restoreAudio(player)
        }

        if (totalLength > 0L) {
            duration = totalLength
            if (currentPosition >= 0L) {
                position = currentPosition
                hasPosition = true
            }
        }
    }

    fun persist() {
        val owner = account ?: return
        // A finished flag is always written; otherwise a session that never played or never got a
        // position is skipped.
        if (finished || (hasPlayed && hasPosition)) {
            writeProgress(owner, position, duration, finished)
        }
    }
}
