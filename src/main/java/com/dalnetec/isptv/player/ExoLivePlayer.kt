/*
 * Plays one live channel from a list of alternative stream URLs in a Compose view backed by a
 * Media3 player, trying each URL in turn until one paints a video frame. A launched effect loads
 * the current URL and polls every 250 ms for up to renderTimeoutMs. The player listener sets the
 * shared flags renderedFirstFrame, playerFailed and selectedVideoTrack, and these end that polling
 * loop. When a URL yields no frame the index moves on, and after the last URL the offline image is
 * shown and onExhausted is called. Lifecycle stop and start pause and resume playback, and the
 * player is released when the composable leaves composition.
 */
package com.dalnetec.isptv.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun ExoLivePlayer(
    urls: List<String>,
    modifier: Modifier = Modifier,
    offlineImage: String = "",
    backgroundImage: String = "",
    muted: Boolean = false,
    onExhausted: (() -> Unit)? = null,
    onBuffering: (Boolean) -> Unit = {},
    onOffline: (Boolean) -> Unit = {},
    retuneTick: Int = 0,
    renderTimeoutMs: Long = 7_000L,
    firstFrameCallback: () -> Unit = {},
    fastRelayOnStall: Boolean = false
) {
    val context = LocalContext.current
    // The listener is registered only once, so it reads the callback through this state to always
    // call the latest lambda passed in.
    val currentFirstFrameCallback by rememberUpdatedState(firstFrameCallback)
    // One player instance exists for the composable's whole lifetime; the DisposableEffect below
    // releases it.
    val player = remember {
        PlayerFactory.create(context).apply {
            playWhenReady = true
        }
    }

    var showOffline by remember { mutableStateOf(false) }
    var urlIndex by remember { mutableStateOf(0) }
    var renderedFirstFrame by remember { mutableStateOf(false) }
    var playerFailed by remember { mutableStateOf(false) }
    var selectedVideoTrack by remember { mutableStateOf(false) }
    var forceSurfaceKick by remember { mutableStateOf(false) }
    // Joining the list into a string makes the effect keys compare by content, so a new list with
    // the same URLs does not restart playback.
    val urlsKey = urls.joinToString("|")

    LaunchedEffect(urlsKey) {
        urlIndex = 0
    }

    // A positive tick restarts from the first URL. Because retuneTick is also a key of the loading
    // effect, the current URL reloads even when the index is already 0.
    LaunchedEffect(retuneTick) {
        if (retuneTick > 0) urlIndex = 0
    }

    Box(modifier = modifier.background(Color(0xFF05070A))) {
        if (backgroundImage.isNotBlank()) {
            AsyncImage(
                model = backgroundImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // update reattaches the same player on every recomposition, so a recreated view still
        // shows it.
        AndroidView(
            factory = { ctx ->
                PlayerFactory.createPlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    isFocusable = false
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = player
            }
        )
        // While the loop waits, this briefly adds and then removes an empty transparent child,
        // changing the Box's content for 50 ms each second.
        if (forceSurfaceKick) Box(Modifier.background(Color.Transparent))

        if (showOffline && offlineImage.isNotBlank()) {
            AsyncImage(
                model = offlineImage,
                contentDescription = "Canal no disponible",
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }

    // Any change of list, index or tick cancels the running loop and its delays, so only one URL
    // is awaited at a time.
    LaunchedEffect(urlsKey, urlIndex, retuneTick) {
        val url = urls.getOrNull(urlIndex)
        // An empty list, an index past the end or a blank entry just stops the player, with no
        // offline or exhausted callbacks.
        if (url.isNullOrBlank()) {
            player.stop()
            return@LaunchedEffect
        }
        // Flags are cleared before prepare so that only events from the new item can end the wait
        // below.
        showOffline = false
        onOffline(false)
        renderedFirstFrame = false
        playerFailed = false
        selectedVideoTrack = false
        onBuffering(true)
        Log.i("ISPTV-PLAYER", "Exo mini variante ${urlIndex + 1}/${urls.size} -> $url")
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        var elapsed = 0L
        // With the default 7000 ms this is at most 28 ticks of 250 ms. The extra 50 ms pause each
        // second makes the real wait a little longer.
        while (elapsed < renderTimeoutMs && !renderedFirstFrame && !playerFailed) {
            delay(250)
            elapsed += 250
            // A video track that shows no frame after 3500 ms (14 ticks) hands off at once.
            // Remaining URLs are skipped and no offline image is shown.
            if (fastRelayOnStall && selectedVideoTrack && elapsed >= 3_500L && !renderedFirstFrame) {
                Log.w("ISPTV-PLAYER", "Video detectado sin fotogramas: usando relay")
                onExhausted?.invoke()
                return@LaunchedEffect
            }
            // elapsed only grows in steps of 250, so this fires on every fourth tick.
            if (elapsed % 1_000L == 0L) {
                forceSurfaceKick = true
                delay(50)
                forceSurfaceKick = false
            }
        }
        // This is reached after a timeout, or early when playerFailed broke the loop.
        if (!renderedFirstFrame) {
            if (urlIndex < urls.lastIndex) {
                Log.w("ISPTV-PLAYER", "Exo mini sin video, probando siguiente variante")
                // Changing urlIndex changes a key, which relaunches this effect with the next URL.
                urlIndex++
            } else {
                Log.w("ISPTV-PLAYER", "Exo mini sin video en ninguna variante, cambiando a libVLC")
                showOffline = true
                onOffline(true)
                onExhausted?.invoke()
            }
        }
    }

    LaunchedEffect(muted) {
        player.volume = if (muted) 0f else 1f
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // The error takes effect at the next 250 ms tick, when the loop sees playerFailed.
            override fun onPlayerError(error: PlaybackException) {
                Log.e("ISPTV-PLAYER", "Exo mini ERROR: ${error.errorCodeName}")
                playerFailed = true
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY only hides the offline image. The loop ends successfully only on the first
                // rendered frame.
                if (playbackState == Player.STATE_READY) {
                    showOffline = false
                    onOffline(false)
                }
                Log.i("ISPTV-PLAYER", "Exo mini estado=$playbackState")
            }

            // This is the only place buffering is reported as finished.
            override fun onRenderedFirstFrame() {
                renderedFirstFrame = true
                showOffline = false
                onOffline(false)
                onBuffering(false)
                currentFirstFrameCallback()
                Log.i("ISPTV-PLAYER", "Exo mini PRIMER FOTOGRAMA PINTADO")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i("ISPTV-PLAYER", "Exo mini video ${videoSize.width}x${videoSize.height}")
            }

            override fun onTracksChanged(tracks: Tracks) {
                // This is true if any group holds a video MIME type, whether or not that track is
                // supported or selected.
                selectedVideoTrack = tracks.groups.any { group ->
                    (0 until group.length).any { index ->
                        group.getTrackFormat(index).sampleMimeType?.startsWith("video/") == true
                    }
                }
                tracks.groups.forEach { group ->
                    (0 until group.length).forEach { index ->
                        val format = group.getTrackFormat(index)
                        val mime = format.sampleMimeType
                        if (mime?.startsWith("video") == true || mime?.startsWith("audio") == true) {
                            Log.i(
                                "ISPTV-PLAYER",
                                "Exo mini pista ${format.sampleMimeType} codecs=${format.codecs} soportada=${group.isTrackSupported(index)} elegida=${group.isTrackSelected(index)}"
                            )
                        }
                    }
                }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The player is released here and is not recreated, since remember holds it for this
            // composition only.
            player.release()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Stopping clears playWhenReady without releasing, so playback resumes on ON_START
                // with the same media item.
                Lifecycle.Event.ON_STOP -> player.playWhenReady = false
                Lifecycle.Event.ON_START -> player.playWhenReady = true
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
