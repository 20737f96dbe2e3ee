package com.dalnetec.isptv.player.ffmpeg

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import com.dalnetec.isptv.player.PlayerFactory
import kotlinx.coroutines.delay

/**
 * Monitor de aislamiento (pantalla completa, sin controles) que reproduce la
 * fuente por el demuxer FFmpeg ([FfmpegMediaSource]) y muestra el estado del
 * reproductor y el primer fotograma pintado.
 *
 * Mientras no se pinte el primer fotograma (hasta 60 s), cada segundo muestra
 * durante 50 ms una capa transparente sobre la vista de video.
 */
@Composable
fun FfmpegExtractorLivePlayer(
    url: String,
    userAgent: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val player = remember {
        // Set before prepare so playback starts as soon as it is ready.
        PlayerFactory.create(context).apply { playWhenReady = true }
    }
    var status by remember { mutableStateOf("iniciando...") }
    // Kept as a state object so the listener's write is seen by the running loop.
    val rendered = remember { mutableStateOf(false) }
    // Activa un instante la capa transparente sobre la vista de video.
    var kick by remember { mutableStateOf(false) }

    LaunchedEffect(url) {
        // Resetting here makes a new url wait for its own first frame instead of ending the loop
        // at once.
        status = "abriendo (FFmpeg demuxer)..."; rendered.value = false
        player.setMediaSource(FfmpegMediaSource(url, userAgent))
        player.prepare()

        // Hasta que se pinte el primer fotograma (o pasen 60 s), cada segundo
        // muestra la capa transparente durante 50 ms.
        var extra = 0L
        // Stops within one 250 ms step after the first frame, or after 240 steps. Only the 250 ms
        // waits count toward the 60 s, so the 60 added 50 ms pulses make it about 63 s of real
        // time.
        while (extra < 60000L && !rendered.value) {
            delay(250L)
            extra += 250L
            // True on every fourth step, so once per counted second.
            if (extra % 1000L == 0L) {
                kick = true
                delay(50L)
                kick = false
            }
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Any later state change replaces this text on screen, but the log keeps the
                // error.
                status = "ERROR: ${error.errorCodeName} / ${error.message}"
                Log.e("ISPTV-FFMPEG", "error: ${error.errorCodeName}", error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                status = "estado=$playbackState"
                Log.i("ISPTV-FFMPEG", "estado=$playbackState")
            }

            override fun onRenderedFirstFrame() {
                status = "PRIMER FOTOGRAMA PINTADO"
                rendered.value = true
                Log.i("ISPTV-FFMPEG", "PRIMER FOTOGRAMA PINTADO")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i("ISPTV-FFMPEG", "video ${videoSize.width}x${videoSize.height}")
            }
        }
        player.addListener(listener)
        // The player is released here, so it is unusable once this leaves the composition.
        onDispose { player.removeListener(listener); player.release() }
    }

    Box(modifier = modifier.background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                PlayerFactory.createPlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    isFocusable = false
                    this.player = player
                }
            },
            modifier = Modifier,
            update = { it.player = player },
        )
        if (kick) {
            Box(modifier = Modifier.background(Color.Transparent))
        }
        Text(
            text = status,
            modifier = Modifier.background(Color(0x99000000)),
            color = Color.Yellow,
        )
    }
}
