package com.dalnetec.isptv.player

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Restreams a source URL as MPEG-TS over a local HTTP server using a LibVLC MediaPlayer.
 */
class VlcRelay(
  private val context: Context,
) {
  private var mediaPlayer: MediaPlayer? = null
  private var port: Int = 0
  /**
   * Conflated, so awaitReady receives only the latest result.
   */
  private val readySignal = Channel<Boolean>(Channel.CONFLATED)

  /** The local HTTP URL serving the relayed stream. */
  val localUrl: String get() = "http://127.0.0.1:$port/relay.ts"

  fun start(sourceUrl: String) {
    // Releases any previous player first, keeping one relay per instance.
    stop()
    // A result the previous source left unread would answer this start's awaitReady.
    readySignal.tryReceive()
    // Port lies in 41000..49999.
    port = (0..8999).random() + 41000
    val vlc = VlcProvider.get(context)
    val player = MediaPlayer(vlc)

    // Playing signals readiness, an error signals failure
    player.setEventListener { event ->
      when (event.type) {
        MediaPlayer.Event.Playing -> readySignal.trySend(true)
        MediaPlayer.Event.EncounteredError -> readySignal.trySend(false)
      }
    }

    val media = Media(vlc, Uri.parse(sourceUrl)).apply {
      addOption(":sout=#std{access=http,mux=ts,dst=:$port/relay.ts}")
      addOption(":sout-keep")
      addOption(":http-reconnect")
      addOption(":network-caching=1500")
      addOption(":sout-mux-caching=50")
    }
    player.media = media
    media.release()
    player.play()
    mediaPlayer = player
  }

  /**
   * Returns false on timeout as well as on an error event.
   */
  suspend fun awaitReady(timeoutMs: Long = 4_000): Boolean =
    withTimeoutOrNull(timeoutMs) { readySignal.receive() } ?: false

  fun stop() {
    mediaPlayer?.run {
      // Removed first so the stopping player cannot signal readiness.
      setEventListener(null)
      // Wrapped separately so a failing stop still lets release run.
      runCatching { stop() }
      runCatching { release() }
    }
    mediaPlayer = null
  }
}
