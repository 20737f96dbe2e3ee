package com.dalnetec.isptv.player

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

private suspend fun tuneAndPlay(session: VlcPlayerSession, token: Int, vlc: LibVLC, url: String, listener: MediaPlayer.EventListener, latestMuted: State<Boolean>, player: MediaPlayer) {
    player.setEventListener(null)
    session.stop()
    // stop() suspends, so a newer tune may have taken over meanwhile; bail out then.
    if (!session.isCurrent(token)) return
    if (!session.ensureViewsAttached(token)) return

    // When this is true, hardware decoding is turned off and RV32 display chroma is forced.
    val useSoftwareDecoder = hasAmlogicHardwareDecoder()
    Media(vlc, Uri.parse(url)).apply {
        // The Media is released in finally, so it is freed even if an option call throws.
        try {
            setHWDecoderEnabled(!useSoftwareDecoder, false)
            if (useSoftwareDecoder) {
                addOption(":android-display-chroma=RV32")
            }
            addOption(":network-caching=1000")
            addOption(":live-caching=1000")
            // Reconnect when the HTTP stream drops.
            addOption(":http-reconnect")
            addOption(":http-user-agent=VLC/3.0.20 LibVLC/3.0.20")
            if (fireTvNeedsNoDirectRendering()) {
                addOption(":no-mediacodec-dr")
            }
            player.media = this
        } finally {
            release()
        }
    }
    // Checked again so a superseded tune never attaches its listener or starts playback.
    if (!session.isCurrent(token)) return
    player.setEventListener(listener)
    player.volume = if (latestMuted.value) 0 else 100
    Log.i("ISPTV-PLAYER", "VLC session ${session.id} tune generation=$token")
    player.play()
}
