package com.dalnetec.isptv.ui.player

import android.net.Uri
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.player.VlcPlayerSession
import com.dalnetec.isptv.player.preferExoPlayer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Prepares the shared VLC player for a VOD URL: stop the current stream, attach views,
 * compute the start position, then set media + listener and start playback.
 * Every step is skipped once the account changed or the session token is no longer current.
 */
internal class VodPlaybackStarter(
    private val app: App,
    private val account: SessionCredentials,
    private val posKey: String,
    private val snapshot: VodPlaybackSnapshot,
    private val session: VlcPlayerSession,
    private val token: Int,
    private val restartCompleted: Boolean,
    private val remainPaused: Boolean,
    private val engine: LibVLC,
    private val url: String,
    private val listener: MediaPlayer.EventListener,
) {
    suspend operator fun invoke(player: MediaPlayer) {
        // Checked before reading the saved position, so a stale account never loads or overwrites
        // another account's progress.
        if (app.sessionStore.credentials() != account) return
        val savedPosition = app.sessionStore.getPosition(posKey)
        // Detached first so the old stream's events do not reach the listener while it is captured
        // and stopped.
        player.setEventListener(null)
        snapshot.capture(player)
        session.stop()
        // A newer start may have taken over during stop; this one must then leave the player
        // alone.
        if (!session.isCurrent(token)) return

        // re-attach the surface views before playing
        if (!session.ensureViewsAttached(token)) return

        // an account change during the attach wait must not start the stream
        if (app.sessionStore.credentials() != account) return

        // Precedence: restart or finished gives 0, then the in-memory position, then the stored
        // one (e.g. no snapshot position and stored 83_500 gives 83_500).
        val startPosition = if (restartCompleted || snapshot.finished) 0L
            else if (snapshot.hasPosition) snapshot.position
            else savedPosition
        snapshot.beginPlayback(account, startPosition, remainPaused)

        val wantExoFix = preferExoPlayer()
        val media = Media(engine, Uri.parse(url))
        try {
            // HW decoding is off when preferExoPlayer() is set
            media.setHWDecoderEnabled(!wantExoFix, false)
            if (wantExoFix) media.addOption(":android-display-chroma=RV32")
            media.addOption(":network-caching=1000")
            // reconnect the HTTP stream after a mid-play network glitch instead of ending
            media.addOption(":http-reconnect")
            media.addOption(":http-user-agent=VLC/3.0.20 LibVLC/3.0.20")
            // Positions under 5 s start from the beginning; 83_500 ms becomes ":start-time=83.5".
            if (startPosition >= 5_000L) {
                // start-time is given in seconds
                media.addOption(":start-time=${startPosition / 1000.0}")
            }
            player.media = media
        } finally {
            // The local reference is released on every path, including when adding an option
            // throws.
            media.release()
        }
        // The token is checked again so a superseded start neither attaches the listener nor
        // plays.
        if (!session.isCurrent(token)) return
        player.setEventListener(listener)
        snapshot.prepareAudio(player)
        player.play()
    }
}
