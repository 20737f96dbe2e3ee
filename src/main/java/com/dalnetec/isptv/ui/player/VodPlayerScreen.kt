/*
 * Plays a movie or an episode through a LibVLC player wrapped in a VlcPlayerSession, or hands the
 * URL to an external app when the stored player type is "external". Player type, account, URL and
 * title load asynchronously, and playback starts only once the video layout is bound and both URL
 * and account are known. Each start takes a new session generation (token); player work is
 * submitted to the session with it and UI updates pass through postIfCurrent with the same
 * generation. A remembered VodPlaybackSnapshot holds position, duration, finished flag and chosen
 * tracks; it is captured on the one-second tick, on stop and on dispose, and persisted every tenth
 * tick, on ON_STOP and on dispose. ON_STOP stops playback and a later ON_START restarts it from
 * the snapshot.
 */
package com.dalnetec.isptv.ui.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Format
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.prefs.SessionCredentials
import com.dalnetec.isptv.player.VlcPlayerSession
import com.dalnetec.isptv.player.VlcProvider
import com.dalnetec.isptv.player.VLC_UA
import com.dalnetec.isptv.player.preferExoPlayer
import com.dalnetec.isptv.player.vlcUseTextureView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** Clave de la posición guardada: "vod-<id>" para películas, "ep-<id>" para episodios. */
internal fun vodPositionKey(type: String, id: String): String = (if (type == "vod") "vod-" else "ep-") + id

/**
 * Reproductor de películas y episodios (LibVLC): reanuda desde la posición guardada, guarda el
 * progreso mientras reproduce y al salir, y entrega la URL a un reproductor externo si así está
 * configurado.
 */
@Composable
fun VodPlayerScreen(type: String, id: String, ext: String, navController: NavController, series: String = "") {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // Only used to turn on the drag gestures for brightness and volume.
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    // Null while loading; the screen draws nothing until it is known.
    val playerType by produceState<String?>(null) { value = app.sessionStore.playerType.first() }
    val account by produceState<SessionCredentials?>(null) { value = app.sessionStore.credentials() }
    // Stays null while loading and becomes "" when the lookup throws; the start effect treats null
    // as not ready and blank as a failure.
    val url by produceState<String?>(null) {
        value = runCatching {
            if (type == "vod") app.contentRepository.movieUrl(id, ext) else app.contentRepository.episodeUrl(id, ext)
        }.getOrDefault("")
    }
    // For an episode, every season of the series is searched for the episode with this id; any
    // miss or failure leaves the title "".
    val title by produceState("") {
        value = runCatching {
            if (type == "vod") app.contentRepository.vodInfo(id)?.movieData?.name.orEmpty()
            else app.contentRepository.seriesInfo(series)?.episodes?.values?.flatten()?.firstOrNull { it.id == id }?.title.orEmpty()
        }.getOrDefault("")
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // External player: hand the URL over and leave this screen.
    if (playerType == "external") {
        // Keyed on url, so the first run with a null URL returns and the launch happens once the
        // URL has loaded.
        LaunchedEffect(url) {
            val target = url ?: return@LaunchedEffect
            // Only while shown: after the pop, the leaving entry (CREATED) may be composed again and pop twice.
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@LaunchedEffect
            // A blank URL still pops the screen, just without launching anything.
            if (target.isNotBlank()) ExternalPlayer.launch(context, target, title)
            navController.popBackStack()
        }
        // Returning here skips all player setup, so no VLC session is made on the external path.
        return
    }
    if (playerType == null) return

    // If LibVLC cannot be obtained, engine and session stay null and failed starts true.
    val engine = remember { runCatching { VlcProvider.get(context) }.getOrNull() }
    val session = remember(engine) { engine?.let { VlcPlayerSession(MediaPlayer(it)) } }
    val posKey = vodPositionKey(type, id)
    // Remembered without keys, so the snapshot and its position outlive every restart: retry, lost
    // surface, and return from background.
    val snapshot = remember {
        VodPlaybackSnapshot { owner, position, duration, finished ->
            app.sessionStore.queuePlaybackProgress(owner, type, id, series, ext, position, duration, finished)
        }
    }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // Set by EndReached and cleared by a restart; while true the controls stay up and the play
    // button reads "Volver a ver".
    val completed = remember { mutableStateOf(false) }
    // Generation of the latest start; 0 means nothing has started yet, and the tick loop waits for
    // it.
    var token by remember { mutableIntStateOf(0) }
    // Set by the AndroidView factory after the views are bound; it is one of the start effect's
    // conditions.
    var viewBound by remember { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    // Remembers a user pause so seeks, lost-surface restarts and returns from background keep the
    // player paused.
    var userPaused by remember { mutableStateOf(false) }
    var buffering by remember { mutableStateOf(true) }
    // Starts true when there is no LibVLC, so the retry text shows at once.
    var failed by remember { mutableStateOf(engine == null) }
    // Bumping this restarts the auto-hide timer of the controls.
    var controlsTick by remember { mutableIntStateOf(0) }
    var showControls by remember { mutableStateOf(true) }
    var showTracks by remember { mutableStateOf(false) }
    var audioTrackOptions by remember { mutableStateOf<List<VodTrackOption>>(emptyList()) }
    var subtitleTrackOptions by remember { mutableStateOf<List<VodTrackOption>>(emptyList()) }
    var gestureLabel by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    // start() runs from listeners and observers built earlier, so it reads URL and account through
    // these updated states.
    val currentUrl by rememberUpdatedState(url)
    val currentAccount by rememberUpdatedState(account)

    /** Starts (or restarts) playback under a new session generation. */
    fun start(restartCompleted: Boolean, remainPaused: Boolean) {
        // Any missing piece (session, LibVLC, non-blank URL, account) returns before the
        // generation advances, leaving token as it was.
        val s = session ?: return
        val vlc = engine ?: return
        val target = currentUrl?.takeIf { it.isNotBlank() } ?: return
        val owner = currentAccount ?: return
        // The generation is taken first, so the listener and the submitted start below are tied to
        // this start.
        val generation = s.nextGeneration()
        token = generation
        failed = false
        buffering = true
        if (restartCompleted) completed.value = false
        val listener = MediaPlayer.EventListener { event ->
            s.postIfCurrent(generation) {
                when (event.type) {
                    // The percent below 100 keeps the spinner; for example 42.5 shows it and 100
                    // hides it.
                    MediaPlayer.Event.Buffering -> buffering = event.buffering < 100f
                    MediaPlayer.Event.Playing -> {
                        isPlaying = true
                        buffering = false
                        // Track restore is submitted under the same generation as soon as playback
                        // begins.
                        s.submit(generation) { restorePlaybackTracks(snapshot, this) }
                    }
                    MediaPlayer.Event.Paused -> isPlaying = false
                    MediaPlayer.Event.EndReached -> {
                        isPlaying = false
                        completed.value = true
                        // The controls are forced up at the end so the replay button is reachable.
                        showControls = true
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        isPlaying = false
                        buffering = false
                        failed = true
                    }
                }
            }
        }
        // A failure in the submitted start shows the retry text and hides the spinner.
        s.submit(generation, onError = { failed = true; buffering = false }) {
            startVodPlayback(
                app, owner, posKey, snapshot, s, generation, restartCompleted, remainPaused, vlc, target, listener, this,
            )
        }
    }

    MobilePlayerEffects()
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
        }
    }
    // Closing the session captures the final position, marks the snapshot finished when playback
    // had completed at dispose time, then persists.
    DisposableEffect(session) {
        onDispose {
            // Read once at dispose time; later changes to completed do not reach the close
            // callback.
            val completedAtDispose = completed.value
            /*
             * Close callback: capture the final position, mark the snapshot finished when
             * playback had completed at dispose time, then persist.
             */
            session?.close {
                snapshot.capture(this)
                // completion state as read when the screen was disposed
                if (completedAtDispose) {
                    snapshot.finished = true
                }
                snapshot.persist()
            }
        }
    }
    DisposableEffect(session) {
        // A lost surface restarts playback from the snapshot position.
        session?.setSurfaceLostListener { start(restartCompleted = false, remainPaused = userPaused) }
        // clear the surface-lost listener when the effect leaves composition
        // The session then no longer calls into a screen that has left composition.
        onDispose { session?.setSurfaceLostListener(null) }
    }
    // stopped is local to this observer, so ON_START restarts only after an ON_STOP it has seen;
    // the ON_START replayed when the observer is added does nothing.
    DisposableEffect(lifecycleOwner, session) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            val s = session ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    stopped = true
                    // Taking a new generation first moves the session off the running start's
                    // token before the player is stopped.
                    s.submit(s.nextGeneration()) { stopVodPlayback(s, snapshot, this) }
                }
                Lifecycle.Event.ON_START -> if (stopped) {
                    stopped = false
                    start(restartCompleted = false, remainPaused = userPaused)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Reruns when the session, binding, URL or account change; until URL and account have loaded
    // nothing happens.
    LaunchedEffect(session, viewBound, url, account) {
        if (viewBound && url != null && account != null) {
            if (url.isNullOrBlank()) failed = true else start(restartCompleted = false, remainPaused = false)
        }
    }
    // Position tick once a second; every 10th tick persists the progress.
    LaunchedEffect(session) {
        // ticks and pending belong to this loop and are rebuilt whenever the session changes.
        val s = session ?: return@LaunchedEffect
        val ticks = AtomicInteger()
        val pending = AtomicBoolean(false)
        while (true) {
            delay(1_000L)
            // compareAndSet lets only one tick be queued at a time; vodPositionTick clears pending
            // when it ends.
            if (token != 0 && pending.compareAndSet(false, true)) {
                val generation = token
                s.submit { vodPositionTick(snapshot, s, generation, positionMs, durationMs, ticks, pending, this) }
            }
        }
    }
    // Each controlsTick or play-state change shows the controls; only while playing do they hide
    // after 5 seconds, and a new tick within that time restarts the wait.
    LaunchedEffect(controlsTick, isPlaying) {
        showControls = true
        if (!isPlaying) return@LaunchedEffect
        delay(5_000L)
        showControls = false
    }
    LaunchedEffect(gestureLabel) {
        // A new label restarts the 1.2-second wait, so repeated drags keep it on screen.
        if (gestureLabel.isNotEmpty()) { delay(1_200L); gestureLabel = "" }
    }
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // Runs when the dialog opens and reads audio and subtitle tracks under the current token
    // before posting them back.
    LaunchedEffect(showTracks) {
        val s = session ?: return@LaunchedEffect
        if (!showTracks) return@LaunchedEffect
        val generation = token
        s.submit(generation) {
            val audio = audioTracks?.filter { it.id >= 0 }.orEmpty()
            val selectedAudio = audioTrack
            val audioOpts = audio.mapIndexed { i, t ->
                VodTrackOption(t.id, audioTrackLabel(Format.Builder().setLabel(t.name).build(), i + 1, audio.size), t.id == selectedAudio)
            }
            val selectedSpu = spuTrack
            // Subtitle entries keep negative ids, shown as "Desactivados", so subtitles can be
            // switched off from the list.
            val subOpts = spuTracks.orEmpty().map { t ->
                VodTrackOption(t.id, if (t.id < 0) "Desactivados" else t.name, t.id == selectedSpu)
            }
            s.postIfCurrent(generation) {
                audioTrackOptions = audioOpts
                subtitleTrackOptions = subOpts
            }
        }
    }

    val togglePlay: () -> Unit = {
        controlsTick++
        val s = session
        if (completed.value) {
            // After the end, a play press restarts from 0 instead of resuming.
            start(restartCompleted = true, remainPaused = false)
        } else if (s != null) {
            // userPaused takes the play state at press time: pressing while playing records a
            // pause.
            userPaused = isPlaying
            s.submit(token) {
                // A resume first cancels any automatic pause the snapshot holds, then plays.
                if (isPlaying) pause() else { snapshot.cancelAutomaticPause(this); play() }
            }
        }
    }
    val seekBy: (Long) -> Unit = { delta ->
        controlsTick++
        session?.submit(token) {
            // The target is clamped to 0 and, when the length is known, to the length: at 5 s a
            // -10 s seek goes to 0, at 95 s of a 100 s item a +10 s seek goes to 100 s.
            val target = (snapshot.positionForSeek(this) + delta).coerceAtLeast(0L)
                .let { if (length > 0L) it.coerceAtMost(length) else it }
            snapshot.seek(this, target, remainPaused = userPaused)
        }
    }

    BackHandler {
        // Back closes the track dialog first and leaves the screen only when it is closed.
        if (showTracks) showTracks = false else navController.popBackStack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (keyEvent.key) {
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause, Key.Spacebar -> { togglePlay(); true }
                    Key.DirectionLeft, Key.MediaRewind -> { seekBy(-10_000L); true }
                    Key.DirectionRight, Key.MediaFastForward -> { seekBy(10_000L); true }
                    // Up and down only show the controls again.
                    Key.DirectionUp, Key.DirectionDown -> { controlsTick++; true }
                    Key.Menu -> { showTracks = true; true }
                    else -> false
                }
            }
            .focusRequester(focusRequester)
            .focusable()
            .clickable { if (showControls) showControls = false else controlsTick++ }
            .then(
                if (isMobile) {
                    Modifier.pointerInput(Unit) {
                        // Left half: brightness; right half: volume, taken when the drag starts and
                        // carried through it (the stream volume moves only in whole steps).
                        var volume = 0f
                        // Volume is read once at drag start and then carried in the local
                        // variable.
                        detectVerticalDragGestures(onDragStart = { volume = currentVolumeLevel(context) }) { change, dragAmount ->
                            val activity = context.findActivity() ?: return@detectVerticalDragGestures
                            // A drag over the full height changes the level by 1.0; dragging up
                            // 108 px on a 1080 px view adds 0.1.
                            val step = -dragAmount / size.height
                            if (change.position.x < size.width / 2) {
                                // Brightness is read fresh on every move and clamped to 0..1.
                                val level = (currentBrightness(activity) + step).coerceIn(0f, 1f)
                                setBrightness(activity, level)
                                gestureLabel = "Brillo ${(level * 100).toInt()}%"
                            } else {
                                volume = (volume + step).coerceIn(0f, 1f)
                                setVolumeLevel(context, volume)
                                gestureLabel = "Volumen ${(volume * 100).toInt()}%"
                            }
                        }
                    }
                } else Modifier,
            ),
    ) {
        // The video layout exists only when a session could be built.
        if (session != null) {
            AndroidView(
                factory = { ctx: Context ->
                    VLCVideoLayout(ctx).apply {
                        runCatching {
                            // Binding sets viewBound, which lets the start effect begin; a binding
                            // failure shows the retry text instead.
                            session.bindViews(this, true, vlcUseTextureView(ctx))
                            viewBound = true
                        }.onFailure { failed = true }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The spinner is hidden on failure and after the end, even if buffering was never cleared.
        if (buffering && !failed && !completed.value) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        if (gestureLabel.isNotEmpty()) {
            Text(
                gestureLabel,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(12.dp),
            )
        }
        if (failed) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("No se pudo reproducir este contenido", color = Color.White)
                TextButton(onClick = { start(restartCompleted = false, remainPaused = false) }) {
                    Text("Reintentar", color = Color.White)
                }
            }
        }
        // Controls stay up after the end regardless of the hide timer, but never in
        // picture-in-picture.
        if ((showControls || completed.value) && !PipState.inPip) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xB3000000))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            ) {
                if (title.isNotBlank()) {
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                Text(
                    "${vodClock(positionMs.longValue)} / ${vodClock(durationMs.longValue)}",
                    color = Color(0xFFB0B8C4),
                    fontSize = 14.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { seekBy(-10_000L) }) { Text("-10 s", color = Color.White) }
                    TextButton(onClick = togglePlay) {
                        Text(
                            when {
                                completed.value -> "Volver a ver"
                                isPlaying -> "Pausa"
                                else -> "Reproducir"
                            },
                            color = Color.White,
                        )
                    }
                    TextButton(onClick = { seekBy(10_000L) }) { Text("+10 s", color = Color.White) }
                    TextButton(onClick = { showTracks = true }) { Text("Pistas", color = Color.White) }
                }
            }
        }
    }

    if (showTracks) {
        AlertDialog(
            onDismissRequest = { showTracks = false },
            title = { Text("Audio y subtítulos") },
            text = {
                Column {
                    if (audioTrackOptions.isEmpty() && subtitleTrackOptions.isEmpty()) Text("No hay pistas disponibles")
                    // The choice is stored in the snapshot, so restorePlaybackTracks applies it
                    // again after a restart.
                    TrackChoices("Audio", audioTrackOptions) { opt ->
                        snapshot.selectedAudioTrack = opt.trackIndex
                        session?.submit(token) { setAudioTrack(opt.trackIndex) }
                        showTracks = false
                    }
                    TrackChoices("Subtítulos", subtitleTrackOptions) { opt ->
                        snapshot.selectedSubtitleTrack = opt.trackIndex
                        session?.submit(token) { setSpuTrack(opt.trackIndex) }
                        showTracks = false
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTracks = false }) { Text("Cerrar") } },
        )
    }
}

/** Una lista de pistas con su título; la elegida va marcada y un toque la elige. */
@Composable
private fun TrackChoices(title: String, options: List<VodTrackOption>, onPick: (VodTrackOption) -> Unit) {
    // An empty list draws neither the title nor any rows.
    if (options.isNotEmpty()) Text(title, fontWeight = FontWeight.Bold)
    options.forEach { opt ->
        Text(
            (if (opt.selected) "● " else "○ ") + opt.label,
            modifier = Modifier.fillMaxWidth().clickable { onPick(opt) }.padding(vertical = 8.dp),
        )
    }
}

/** "m:ss" o "h:mm:ss" de una posición en milisegundos. */
private fun vodClock(ms: Long): String {
    // Negative positions count as 0; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Prepares the shared VLC player for a VOD URL: stop the current stream, attach views,
 * compute the start position, then set media + listener and start playback.
 * Every step is skipped once the account changed or the session token is no longer current.
 */
private suspend fun startVodPlayback(
    app: App,
    account: SessionCredentials,
    posKey: String,
    snapshot: VodPlaybackSnapshot,
    session: VlcPlayerSession,
    token: Int,
    restartCompleted: Boolean,
    remainPaused: Boolean,
    engine: LibVLC,
    url: String,
    listener: MediaPlayer.EventListener,
    player: MediaPlayer,
) {
    // Returns when the signed-in account is no longer the one this start was made for.
    if (app.sessionStore.credentials() != account) return
    // The stored position is read before anything is stopped.
    val savedPosition = app.sessionStore.getPosition(posKey)
    // The old listener is removed first, so the stop below produces no events through it.
    player.setEventListener(null)
    // Capturing before the stop keeps the current position for the restart.
    snapshot.capture(player)
    session.stop()
    // The generation may have moved during the stop; a newer start then owns the player.
    if (!session.isCurrent(token)) return

    // re-attach the surface views before playing
    if (!session.ensureViewsAttached(token)) return

    // an account change during the attach wait must not start the stream
    if (app.sessionStore.credentials() != account) return

    // Restart or a finished item gives 0; otherwise the in-memory position wins over the stored
    // one.
    val startPosition = vodStartPosition(restartCompleted, snapshot, savedPosition)
    snapshot.beginPlayback(account, startPosition, remainPaused)

    val useSoftwareDecoder = preferExoPlayer()
    val media = Media(engine, Uri.parse(url))
    try {
        // HW decoding is off when preferExoPlayer() is set
        media.setHWDecoderEnabled(!useSoftwareDecoder, false)
        // The chroma option is set only on the software-decoding path.
        if (useSoftwareDecoder) media.addOption(":android-display-chroma=RV32")
        // VLC takes network-caching in milliseconds, so this buffers one second.
        media.addOption(":network-caching=1000")
        // reconnect the HTTP stream after a mid-play network glitch instead of ending
        media.addOption(":http-reconnect")
        media.addOption(":http-user-agent=$VLC_UA")
        // Adds a start-time only when the start position is at least 5 s.
        vodStartTimeOption(startPosition)?.let { media.addOption(it) }
        player.media = media
    } finally {
        // The local Media reference is released even when an option call throws.
        media.release()
    }
    // Checked again after the awaits above, before the listener and play are attached.
    if (!session.isCurrent(token)) return
    // The listener is set before play(), so the first Buffering and Playing events reach it.
    player.setEventListener(listener)
    snapshot.prepareAudio(player)
    player.play()
}

/** Start position: restart or finished gives 0, then the in-memory position, then the stored one. */
internal fun vodStartPosition(restartCompleted: Boolean, snapshot: VodPlaybackSnapshot, savedPosition: Long): Long =
    if (restartCompleted || snapshot.finished) 0L
    else if (snapshot.hasPosition) snapshot.position
    else savedPosition

/**
 * Positions under 5 s start from the beginning with no option; 90,500 ms gives ":start-time=90.5"
 * and 4,999 ms gives null.
 */
internal fun vodStartTimeOption(startPosition: Long): String? =
    // start-time is given in seconds
    if (startPosition >= 5_000L) ":start-time=${startPosition / 1000.0}" else null

/**
 * Detaches the listener, saves the final position and stops the session.
 */
private suspend fun stopVodPlayback(session: VlcPlayerSession, snapshot: VodPlaybackSnapshot, player: MediaPlayer) {
    // The listener is removed first, so stopping produces no events through it.
    player.setEventListener(null)
    // Capture and persist the final position before stopping.
    snapshot.capture(player)
    snapshot.persist()
    // The session is stopped only after the position has been saved.
    session.stop()
}

/**
 * Progress tick: capture the player position, publish position and duration
 * through [VlcPlayerSession.postIfCurrent], persist every 10th tick.
 * [pending] is cleared when the tick is done.
 */
internal fun vodPositionTick(
    snapshot: VodPlaybackSnapshot,
    session: VlcPlayerSession,
    token: Int,
    positionMsState: MutableLongState,
    durationMsState: MutableLongState,
    ticks: AtomicInteger,
    pending: AtomicBoolean,
    player: MediaPlayer,
) {
    // pending is cleared in finally, so a throwing capture still lets the next tick be queued.
    try {
        snapshot.capture(player)
        val position = snapshot.position
        val durationMs = snapshot.duration
        // The posted block uses the values captured for this tick.
        session.postIfCurrent(token) {
            positionMsState.longValue = position
            durationMsState.longValue = durationMs
        }
        // With one tick a second, progress is saved about every 10 seconds; the counter is not
        // reset between generations.
        if (ticks.incrementAndGet() % 10 == 0) {
            snapshot.persist()
        }
    } finally {
        pending.set(false)
    }
}

/**
 * Restores the audio and subtitle tracks remembered in the snapshot when the
 * player offers them (subtitle id -1 turns subtitles off), then reports
 * playback to the snapshot.
 */
private fun restorePlaybackTracks(snapshot: VodPlaybackSnapshot, player: MediaPlayer) {
    // The remembered audio track is set only when the player offers it; a null track list leaves
    // audio alone.
    snapshot.selectedAudioTrack?.let { id ->
        player.audioTracks?.any { it.id == id }?.let { found ->
            if (found) {
                player.setAudioTrack(id)
            }
        }
    }
    snapshot.selectedSubtitleTrack?.let { id ->
        val available = id == -1 || player.spuTracks?.any { it.id == id } == true
        if (available) {
            player.setSpuTrack(id)
        }
    }
    // The snapshot hears of playback after the tracks have been restored.
    snapshot.onPlaying(player)
}
