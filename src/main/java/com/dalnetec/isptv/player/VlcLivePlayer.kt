/*
 * Plays a live stream URL through LibVLC inside Compose, choosing the decoder, the rendering view
 * and the stream options from the device model, device name and manufacturer. VlcLivePlayer
 * obtains a LibVLC instance, wraps a MediaPlayer in a VlcPlayerSession, binds it to a
 * VLCVideoLayout, then starts or stops playback whenever the URL, channel, lifecycle, view
 * attachment or a recovery or retry counter changes. Starts and stops are submitted to the session
 * with a generation token, and listener events run only while their generation is still current,
 * so work from an earlier start is dropped. A watchdog checks playback progress every five
 * seconds, restarts playback when it stalls, and after three recoveries shows the offline panel,
 * whose retry button begins the cycle again. tuneAndPlay, pollPlayerTime and stopSession are the
 * bodies of the tasks handed to the session.
 */
package com.dalnetec.isptv.player

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.os.Build
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.ui.theme.brandColor
import com.dalnetec.isptv.ui.theme.brandSurface
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

private const val FORZAR_VLC_DIAGNOSTICO = false
/**
 * Sent with every tuned Media as its HTTP user agent option in tuneAndPlay.
 */
internal const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

private val GREEN_SCREEN_FIRETV = setOf("AFTKA", "KARA")
private val GREEN_SCREEN_DEVICES = setOf("INTV_ASIST")
private val SURFACEVIEW_DEVICES = setOf("OTT_XVIEW_AV1", "HP46A")
private val EXOPLAYER_DEVICES = setOf("INTV_ASIST")

/**
 * Model and device are upper-cased with Locale.ROOT before matching; a null value becomes an empty
 * string, which matches no listed entry.
 */
fun preferExoPlayer(): Boolean {
    val model = Build.MODEL?.uppercase(Locale.ROOT).orEmpty()
    val device = Build.DEVICE?.uppercase(Locale.ROOT).orEmpty()
    return model in EXOPLAYER_DEVICES ||
        device in EXOPLAYER_DEVICES ||
        hasAmlogicHardwareDecoder()
}

private fun hasAmlogicHardwareDecoder(): Boolean {
    return try {
        // The same codec check is repeated in tuneAndPlay, where a match turns hardware decoding
        // off for the stream.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
            codec.name.contains("amlogic", ignoreCase = true)
        }
    } catch (e: Exception) {
        // If the codec list cannot be read, the device counts as having no matching decoder.
        false
    }
}

fun fireTvNeedsNoDirectRendering(): Boolean {
    val model = Build.MODEL?.uppercase(Locale.ROOT).orEmpty()
    val device = Build.DEVICE?.uppercase(Locale.ROOT).orEmpty()
    // The manufacturer picks which list is checked, so an entry in one list never matches devices
    // from the other group.
    val blacklist = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
        GREEN_SCREEN_FIRETV
    } else {
        GREEN_SCREEN_DEVICES
    }
    return model in blacklist || device in blacklist
}

/**
 * TextureView en Amazon y en dispositivos TV; SurfaceView en los modelos de SURFACEVIEW_DEVICES
 * y en el resto de dispositivos.
 */
fun vlcUseTextureView(context: Context): Boolean {
    // This check comes first, so for this manufacturer even a model listed in SURFACEVIEW_DEVICES
    // still gets TextureView.
    if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) return true
    val model = Build.MODEL?.uppercase(Locale.ROOT).orEmpty()
    val device = Build.DEVICE?.uppercase(Locale.ROOT).orEmpty()
    if (model in SURFACEVIEW_DEVICES || device in SURFACEVIEW_DEVICES) return false
    val pm = context.packageManager
    // Either the leanback feature or the television type feature is enough to pick TextureView.
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television")
}

/**
 * Reproductor en vivo con LibVLC.
 */
@Composable
fun VlcLivePlayer(
    url: String,
    modifier: Modifier = Modifier,
    fallbackImageUrl: String = "",
    backgroundUrl: String = "",
    muted: Boolean = false,
    onBuffering: (Boolean) -> Unit = {},
    onOffline: (Boolean) -> Unit = {},
    onPlayer: (MediaPlayer?) -> Unit = {},
    channelId: Int = 0,
    onFirstFrame: (() -> Unit)? = null,
    onSession: (VlcPlayerSession?) -> Unit = {},
) {
    val context = LocalContext.current
    // rememberUpdatedState lets long-running effects and listeners call the latest callbacks and
    // mute flag without being restarted when these parameters change.
    val currentOnFirstFrame by rememberUpdatedState(onFirstFrame)
    val currentOnBuffering by rememberUpdatedState(onBuffering)
    val currentOnOffline by rememberUpdatedState(onOffline)
    val currentOnPlayer by rememberUpdatedState(onPlayer)
    val currentOnSession by rememberUpdatedState(onSession)
    val currentMuted by rememberUpdatedState(muted)
    var offline by remember { mutableStateOf(false) }

    // Incrementar este valor reinicia la reproducción.
    var recoveryNonce by remember { mutableStateOf(0) }
    var retryNonce by remember { mutableStateOf(0) }
    var failedOpenAttempts by remember { mutableStateOf(0) }
    // Seeded with an instance that already exists, so the loading effect below returns at once
    // when one does.
    var libVlc by remember { mutableStateOf(VlcProvider.peek()) }

    // Re-runs whenever Retry bumps retryNonce, so a failed load is attempted again; once libVlc is
    // set, the early return makes later runs do nothing.
    LaunchedEffect(retryNonce) {
        if (libVlc != null) return@LaunchedEffect
        try {
            libVlc = withContext(Dispatchers.IO) { loadLibVlc(context) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the composition cancels the load rather
            // than being shown as an offline channel.
            throw error
        } catch (error: Exception) {
            Log.e("ISPTV-PLAYER", "VLC initialization failed: ${error.javaClass.simpleName}")
            offline = true
            currentOnOffline(true)
            currentOnBuffering(false)
        } catch (error: UnsatisfiedLinkError) {
            Log.e("ISPTV-PLAYER", "VLC native library unavailable")
            offline = true
            currentOnOffline(true)
            currentOnBuffering(false)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val playbackState = remember(context) {
        // Mobile devices keep playing while merely STARTED; other device types play only while
        // RESUMED.
        if (context.deviceType() == DeviceType.MOBILE) {
            Lifecycle.State.STARTED
        } else {
            Lifecycle.State.RESUMED
        }
    }
    var resumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(playbackState))
    }
    // Holds null while LibVLC is missing, otherwise a Result; bumping failedOpenAttempts is the
    // only way to build a new player for the same LibVLC.
    val createdPlayer = remember(libVlc, failedOpenAttempts) {
        libVlc?.let { vlc ->
            runCatching {
                VlcPlayerSession(MediaPlayer(vlc))
            }
        }
    }
    val player = createdPlayer?.getOrNull()
    // Reset to false for each new player; the AndroidView factory sets it once bindViews succeeds,
    // and the playback effect waits for it.
    var viewAttached by remember(player) { mutableStateOf(false) }

    LaunchedEffect(createdPlayer) {
        if (createdPlayer?.isFailure == true) {
            offline = true
            currentOnOffline(true)
            currentOnBuffering(false)
        }
    }

    DisposableEffect(player) {
        currentOnPlayer(player?.player)
        currentOnSession(player)
        // A lost surface restarts playback only while in the playback state; in the background the
        // lifecycle observer restarts on return.
        player?.setSurfaceLostListener {
            if (resumed) recoveryNonce++
        }
        onDispose {
            currentOnPlayer(null)
            currentOnSession(null)
            // The session is closed when the player key changes or the composable leaves, after
            // callers have been told the player is gone.
            player?.close()
        }
    }

    // Al salir del estado de reproducción se detiene la sesión; al volver se fuerza la reconexión.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, _ ->
            val nowResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(playbackState)
            // Re-entering the playback state bumps recoveryNonce, so playback is tuned again
            // instead of resuming a stopped session.
            if (nowResumed && !resumed) recoveryNonce++
            resumed = nowResumed
            if (!nowResumed && player != null && !player.isClosed) {
                // A fresh generation makes any pending start from the older one stale before the
                // stop runs.
                val generation = player.nextGeneration()
                player.submit(generation) { stopSession(player) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Inicia o detiene la reproducción cada vez que cambia alguna de las claves.
    DisposableEffect(url, viewAttached, player, channelId, recoveryNonce, retryNonce, resumed) {
        val vlc = libVlc
        // Nothing is started or stopped until LibVLC is loaded, the view is bound and the session
        // is still open.
        val active = player?.takeIf { vlc != null && viewAttached && !it.isClosed }
        if (active != null) {
            // Every run of this effect takes a new generation, so events and tasks tagged with the
            // previous one are ignored.
            val generation = active.nextGeneration()
            if (resumed && url.isNotBlank()) {
                offline = false
                currentOnOffline(false)
                currentOnBuffering(true)
                fun markOffline() {
                    offline = true
                    currentOnOffline(true)
                    currentOnBuffering(false)
                }

                // Once an end or error has been handled, later events of the same generation are
                // dropped.
                var finished = false
                val listener = MediaPlayer.EventListener { event ->
                    // Solo se atienden eventos de la generación actual.
                    active.postIfCurrent(generation) {
                        if (finished) return@postIfCurrent
                        when (event.type) {
                            // The offline-state buffering flag stays true until the reported
                            // buffering reaches 100.
                            MediaPlayer.Event.Buffering -> currentOnBuffering(event.buffering < 100f)
                            MediaPlayer.Event.Playing -> {
                                offline = false
                                currentOnOffline(false)
                                currentOnBuffering(false)
                                currentOnFirstFrame?.invoke()
                                Log.i(
                                    "ISPTV-PLAYER",
                                    "VLC session ${active.id} playing generation=$generation",
                                )
                            }
                            // Ends and errors stop the session under the same generation; the
                            // watchdog then sees the offline state and starts recoveries.
                            MediaPlayer.Event.EndReached, MediaPlayer.Event.EncounteredError -> {
                                finished = true
                                active.submit(generation) { stopSession(active) }
                                // An end, like an error, shows the offline state.
                                markOffline()
                            }
                            MediaPlayer.Event.Vout -> {
                                Log.i(
                                    "ISPTV-PLAYER",
                                    "VLC session ${active.id} vout=${event.voutCount}",
                                )
                            }
                        }
                    }
                }
                active.submit(generation, ::markOffline) {
                    // vlc!! holds because active is only set when libVlc was non-null at the start
                    // of this run.
                    tuneAndPlay(active, generation, vlc!!, url, listener, currentMuted, this)
                }
            } else {
                // Paused or blank URL: buffering is cleared and the session is stopped without
                // showing the offline state.
                currentOnBuffering(false)
                active.submit(generation) { stopSession(active) }
            }
            onDispose {
                // The stop is skipped when a newer generation already exists, so a stale dispose
                // never cancels a newer start.
                // A stale token does nothing; only the current generation advances.
                if (!active.isClosed && active.currentGeneration == generation) {
                    active.submit(active.nextGeneration()) { stopSession(active) }
                }
            }
        } else {
            /*
             * Disposal result for effects that have nothing to release.
             */
            // Do nothing
            onDispose { }
        }
    }

    LaunchedEffect(muted, player) {
        // Mute changes are applied on the session's own queue; tuneAndPlay also applies the latest
        // mute flag, so a start racing a change still ends with the right volume.
        player?.submit { applyMuteVolume(this, currentMuted) }
    }

    // Vigila el avance de la reproducción y reintenta; tras tres reintentos marca el canal como no disponible.
    LaunchedEffect(player, url, resumed, channelId, retryNonce) {
        val active = player ?: return@LaunchedEffect
        if (!resumed || url.isBlank()) return@LaunchedEffect
        // Written by pollPlayerTime through postIfCurrent and read here on each tick, so each read
        // may reflect the previous poll.
        val time = AtomicLong(-1L)
        // Keeps at most one poll queued; pollPlayerTime clears it in a finally block.
        val polling = AtomicBoolean(false)
        var recoveries = 0
        var lastGood = SystemClock.elapsedRealtime()
        var lastRecovery = lastGood
        var lastTime = -1L
        // The first check is delayed so a fresh start has time to open the stream before it can
        // count as stalled.
        delay(5_000L)
        while (true) {
            val generation = active.currentGeneration
            // If the previous poll is still pending, no new one is queued this tick.
            if (polling.compareAndSet(false, true)) {
                active.submit { pollPlayerTime(active, generation, polling, time) }
            }
            val now = SystemClock.elapsedRealtime()
            // Progress means a positive counter that changed since the last tick while not
            // offline; a recovery older than 60 s then resets the recovery count.
            if (time.get() > 0L && time.get() != lastTime && !offline) {
                if (now - lastRecovery >= 60_000L) {
                    recoveries = 0
                }
                lastGood = now
            } else if (offline || now - lastGood >= 25_000L) {
                if (recoveries >= 3) {
                    offline = true
                    currentOnOffline(true)
                    currentOnBuffering(false)
                    // The stop takes a new generation so any start still queued is dropped, and
                    // the loop ends until one of its keys changes.
                    active.submit(active.nextGeneration()) { stopSession(active) }
                    break
                }
                recoveries++
                delay(3_000L * recoveries)
                // Bumping recoveryNonce re-runs the playback effect, which tunes the URL again;
                // lastGood restarts so the next stall needs another 25 s.
                recoveryNonce++
                lastRecovery = SystemClock.elapsedRealtime()
                lastGood = lastRecovery
            }
            lastTime = time.get()
            delay(5_000L)
        }
    }

    Box(
        modifier = modifier.background(brandColor("player", Color(0xFF05070A))),
        contentAlignment = Alignment.TopStart,
    ) {
        if (backgroundUrl.isNotBlank()) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // key(player) gives each new player its own VLCVideoLayout instead of reusing the view
        // bound to a closed session.
        if (player != null) key(player) {
            AndroidView(
                factory = remember(player) {
                    { ctx: Context ->
                        VLCVideoLayout(ctx).apply {
                            keepScreenOn = true
                            try {
                                // If binding throws, viewAttached stays false, so the playback
                                // effect never starts on this view.
                                player.bindViews(this, false, vlcUseTextureView(ctx))
                                viewAttached = true
                            } catch (e: Exception) {
                                Log.e("ISPTV-PLAYER", "VLC attach failed: ${e.javaClass.simpleName}")
                                offline = true
                                currentOnOffline(true)
                                currentOnBuffering(false)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Drawn after the video view, so the fallback image covers the last frame while offline.
        if (offline && fallbackImageUrl.isNotBlank()) {
            AsyncImage(
                model = fallbackImageUrl,
                contentDescription = "Canal no disponible",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (offline) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(brandSurface("player", Color(0xFF101722)))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Canal no disponible", color = brandColor("text", Color.White))
                // Retry bumps retryNonce, which re-runs the LibVLC load, the playback effect and
                // the watchdog, so its recovery count starts again from zero.
                val retry: () -> Unit = remember(createdPlayer) {
                    {
                        // Si la creación del MediaPlayer falló, se fuerza a crearlo de nuevo.
                        if (createdPlayer?.isFailure == true) failedOpenAttempts++
                        retryNonce++
                    }
                }
                Button(onClick = retry) { Text("Reintentar") }
            }
        }
    }
}

/**
 * The application context is passed rather than the composition's context.
 */
private fun loadLibVlc(context: Context): LibVLC = VlcProvider.get(context.applicationContext)

private suspend fun tuneAndPlay(session: VlcPlayerSession, token: Int, vlc: LibVLC, url: String, listener: MediaPlayer.EventListener, latestMuted: Boolean, player: MediaPlayer) {
    // The old listener is detached and the session stopped before the new media is set, so events
    // from the previous stream do not reach the new listener.
    player.setEventListener(null)
    session.stop()
    // Each suspension point may let a newer generation begin, so a stale start returns here
    // without touching the player.
    if (!session.isCurrent(token)) return
    if (!session.ensureViewsAttached(token)) return

    val useSoftwareDecoder = hasAmlogicHardwareDecoder()
    Media(vlc, Uri.parse(url)).apply {
        try {
            setHWDecoderEnabled(!useSoftwareDecoder, false)
            // When the hardware codec check matches, decoding is done in software and the display
            // chroma is forced.
            if (useSoftwareDecoder) {
                addOption(":android-display-chroma=RV32")
            }
            addOption(":network-caching=1000")
            addOption(":live-caching=1000")
            // Reconnect when the HTTP stream drops.
            addOption(":http-reconnect")
            addOption(":http-user-agent=$VLC_UA")
            if (fireTvNeedsNoDirectRendering()) {
                addOption(":no-mediacodec-dr")
            }
            // The player is given the media before release() drops the reference held here;
            // finally releases it even if setting an option throws.
            player.media = this
        } finally {
            release()
        }
    }
    // Checked again because the media setup may have overlapped a newer start; only a current
    // start attaches the listener and plays.
    if (!session.isCurrent(token)) return
    player.setEventListener(listener)
    player.volume = if (latestMuted) 0 else 100
    Log.i("ISPTV-PLAYER", "VLC session ${session.id} tune generation=$token")
    player.play()
}

private fun applyMuteVolume(player: MediaPlayer, latestMuted: Boolean) {
    player.volume = if (latestMuted) 0 else 100
}

private fun pollPlayerTime(session: VlcPlayerSession, token: Int, pollPending: AtomicBoolean, counter: AtomicLong) {
    try {
        if (session.isCurrent(token)) {
            val player = session.player
            val media = player.media
            // Prefer decoded video frames, then decoded audio blocks, then the player time.
            val playerTime = try {
                val stats = media?.stats
                if (stats != null && stats.decodedVideo > 0) {
                    stats.decodedVideo.toLong()
                } else if (stats != null && stats.decodedAudio > 0) {
                    stats.decodedAudio.toLong()
                } else {
                    player.time
                }
            } finally {
                // The media read from the player is released whether or not reading its stats
                // throws.
                media?.release()
            }
            // The counter is only updated while the token is still current, so a poll from an
            // older start cannot report progress.
            session.postIfCurrent(token) { counter.set(playerTime) }
        }
    } finally {
        pollPending.set(false)
    }
}

/**
 * The listener is detached before stopping so events raised while stopping are not delivered to
 * it.
 */
private suspend fun stopSession(session: VlcPlayerSession, player: MediaPlayer = session.player) {
    player.setEventListener(null)
    session.stop()
}
