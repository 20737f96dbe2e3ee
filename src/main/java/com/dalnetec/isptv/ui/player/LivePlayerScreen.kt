/*
 * Plays one live channel full screen and keeps it playing by switching engines. liveEngineFor
 * picks the starting engine from the stored player type and the relay mark on the URL; each
 * non-VLC player's onExhausted callback moves to nextLiveEngine, so a failing channel climbs Exo →
 * relay → VLC. Remembered MutableStates are shared by the key handler, the banner, the channel
 * list and the audio dialog. The VLC player hands its VlcPlayerSession back through onSession, and
 * the audio dialog reads tracks through that session and posts them back under its generation. No
 * player is composed until the channel, the player type and the stream format are all known.
 */
package com.dalnetec.isptv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Format
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.player.ExoLivePlayer
import com.dalnetec.isptv.player.LivePlaybackRoutes
import com.dalnetec.isptv.player.RelayLivePlayer
import com.dalnetec.isptv.player.VlcLivePlayer
import com.dalnetec.isptv.player.VlcPlayerSession
import com.dalnetec.isptv.ui.theme.brandColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import org.videolan.libvlc.MediaPlayer

/** Motor de reproducción en vivo. */
internal enum class LiveEngine { EXO, RELAY, VLC }

/**
 * Elige el motor con el que arranca un canal: VLC si así está guardado en Ajustes; si no,
 * el relay cuando la URL quedó marcada como necesitada de relay ([LivePlaybackRoutes.needsRelay]);
 * si no, ExoPlayer.
 */
internal fun liveEngineFor(playerType: String, needsRelay: Boolean): LiveEngine = when {
    // The match is exact, so only the stored value "vlc" picks VLC and any other value falls
    // through to the relay check: ("vlc", true) gives VLC, ("exo", true) gives RELAY, ("exo",
    // false) gives EXO.
    playerType == "vlc" -> LiveEngine.VLC
    needsRelay -> LiveEngine.RELAY
    else -> LiveEngine.EXO
}

/** Motor al que se pasa cuando [engine] agotó sus intentos: Exo → relay → VLC. */
internal fun nextLiveEngine(engine: LiveEngine): LiveEngine = when (engine) {
    // VLC maps to itself, so once on VLC a further exhaustion leaves the engine value unchanged.
    LiveEngine.EXO -> LiveEngine.RELAY
    LiveEngine.RELAY, LiveEngine.VLC -> LiveEngine.VLC
}

/** Lee las pistas de audio de VLC como opciones listas para mostrar (sin la pista "desactivar"). */
internal fun vlcAudioOptions(p: MediaPlayer): List<AudioOption> {
    // Negative ids are dropped before indexing, so labels count only the real tracks: with ids -1,
    // 1 and 2, the two kept tracks get positions 1 and 2 of a total of 2.
    val tracks = p.audioTracks?.filter { it.id >= 0 }.orEmpty()
    // Read once, so every option is compared with the same current id when its selected flag is
    // set.
    val current = p.audioTrack
    return tracks.mapIndexed { i, t ->
        AudioOption(t.id, audioTrackLabel(Format.Builder().setLabel(t.name).build(), i + 1, tracks.size), t.id == current)
    }
}

/**
 * Back: closes the audio dialog first, then the channel list, and only then leaves the player.
 */
private fun handleLivePlayerBack(
    controller: NavController,
    showAudioDialog: MutableState<Boolean>,
    audioOptionsLoading: MutableState<Boolean>,
    audioOptions: MutableState<List<AudioOption>>,
    showChannelList: MutableState<Boolean>,
) {
    when {
        // Clearing loading and the options as well means a reopened dialog never shows the
        // previous list before the new read arrives.
        showAudioDialog.value -> {
            showAudioDialog.value = false
            audioOptionsLoading.value = false
            audioOptions.value = emptyList()
        }
        showChannelList.value -> showChannelList.value = false
        else -> controller.popBackStack()
    }
}

/**
 * Reproductor de canales en vivo a pantalla completa: zapping con arriba/abajo, banner de
 * información, reintento tras un error, lista de canales y diálogo de audio.
 */
@Composable
fun LivePlayerScreen(id: String, cat: String, navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The ViewModel is keyed by category only, so the factory, and with it id, is used only when
    // no ViewModel for this category exists yet.
    val vm: LivePlayerViewModel = viewModel(key = "live-$cat") {
        LivePlayerViewModel(app.homeRepository, app.brandingRepository, id, cat)
    }
    // With no loaded branding, a default BrandingConfig supplies offlineImage and playerBg.
    val cfg = app.brandingRepository.current ?: BrandingConfig()
    // Computed once while the screen stays in composition.
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    // Nothing plays until the stored player type and stream format have been read.
    val playerType by produceState<String?>(null) { value = app.sessionStore.playerType.first() }
    val streamFormat by produceState<String?>(null) { value = app.sessionStore.streamFormat.first() }

    // Set by whichever player is active through onOffline; while true, OK/Enter retries instead of
    // toggling the banner and the no-signal text shows.
    val playbackError = remember { mutableStateOf(false) }
    // Each retry bumps this; Exo gets it as retuneTick, the relay as restartKey, and it keys the
    // VLC player.
    val retuneTick = remember { mutableStateOf(0) }
    val showAudioDialog = remember { mutableStateOf(false) }
    val showChannelList = remember { mutableStateOf(false) }
    val audioOptions = remember { mutableStateOf<List<AudioOption>>(emptyList()) }
    // Generation under which the shown audio options were read; a picked track is submitted with
    // it.
    val audioOptionsGeneration = remember { mutableStateOf(0) }
    val audioOptionsLoading = remember { mutableStateOf(false) }
    var buffering by remember { mutableStateOf(true) }
    // Only VlcLivePlayer sets this, through onSession; while it is null the audio dialog shows the
    // empty-tracks text.
    var session by remember { mutableStateOf<VlcPlayerSession?>(null) }
    // Read inside posted callbacks to tell whether this screen is still in composition.
    val listening = remember { AtomicBoolean(false) }
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current

    MobilePlayerEffects()
    DisposableEffect(view) {
        view.keepScreenOn = true
        // Hace `keepScreenOn = false` cuando el efecto se disposa.
        onDispose {
            view.keepScreenOn = false
        }
    }
    // Keyed on Unit, so listening stays true for the screen's whole stay in composition.
    DisposableEffect(Unit) {
        listening.set(true)
        // After this, pending audio-option posts return without touching state.
        onDispose { listening.set(false) }
    }
    BackHandler {
        handleLivePlayerBack(navController, showAudioDialog, audioOptionsLoading, audioOptions, showChannelList)
    }

    // Reads the player's audio tracks when the dialog opens and posts them through
    // VlcPlayerSession.postIfCurrent for the session's current generation.
    LaunchedEffect(showAudioDialog.value, session) {
        // The effect also reruns when the dialog closes; closing needs no work here because every
        // close path resets loading and options itself.
        if (!showAudioDialog.value) return@LaunchedEffect
        val owner = session
        // With no VLC session there are no tracks to read, so the dialog goes straight to its
        // empty text.
        if (owner == null) {
            audioOptions.value = emptyList()
            audioOptionsLoading.value = false
            return@LaunchedEffect
        }
        audioOptionsLoading.value = true
        // Captured before submitting, so the posted result is tagged with the generation that was
        // current when the read was asked for.
        val token = owner.currentGeneration
        /*
         * Reads the player's audio tracks and posts them through
         * [VlcPlayerSession.postIfCurrent] for [token].
         */
        owner.submit(token) {
            // Runs with the session's MediaPlayer as receiver.
            val opts = vlcAudioOptions(this)
            owner.postIfCurrent(token) {
                // Publish only while still listening and the dialog is still open.
                if (!listening.get()) return@postIfCurrent
                // The dialog may have been closed while the tracks were being read.
                if (!showAudioDialog.value) return@postIfCurrent
                audioOptions.value = opts
                // Tag the result with the request token it answers.
                audioOptionsGeneration.value = token
                audioOptionsLoading.value = false
            }
        }
    }

    // requestFocus throws if the requester is not attached yet; the failure is swallowed so the
    // screen still opens.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Null until the ViewModel has a channel; no player is composed meanwhile.
    val ch = vm.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // TV remote mapping. Returns true when the key press was handled.
            .onKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Unhandled keys return false so they keep travelling to other handlers.
                when (keyEvent.key) {
                    // Up steps to the previous channel (-1), down to the next (+1).
                    Key.DirectionUp -> { vm.zap(-1); true }
                    Key.DirectionDown -> { vm.zap(+1); true }
                    // A key press during an error counts as a retry rather than a banner toggle.
                    Key.DirectionCenter, Key.Enter ->
                        if (playbackError.value) { retuneTick.value += 1; true } else { vm.toggleBanner(); true }
                    Key.Menu -> { showAudioDialog.value = true; true }
                    else -> false
                }
            }
            .focusRequester(focusRequester)
            .focusable()
            .clickable { vm.toggleBanner() },
    ) {
        // Local copies of the delegated states allow the null checks below to smart-cast.
        val type = playerType
        val format = streamFormat
        if (ch != null && type != null && format != null) {
            // Keying on the channel id rebuilds this block on every zap, so engine is chosen
            // afresh per channel and a channel that fell to VLC does not pass VLC on to the next
            // one.
            key(ch.id) {
                var engine by remember {
                    // The relay mark is read once, when the block is built for this channel.
                    mutableStateOf(liveEngineFor(type, LivePlaybackRoutes.needsRelay(context, ch.url)))
                }
                val onOffline: (Boolean) -> Unit = { playbackError.value = it }
                val onBuffering: (Boolean) -> Unit = { buffering = it }
                // Reads engine when called, so each exhaustion advances one step from the engine
                // then running.
                val onExhausted: () -> Unit = { engine = nextLiveEngine(engine) }
                when (engine) {
                    // With stream format "ts", the fallback list is built preferring TS.
                    LiveEngine.EXO -> ExoLivePlayer(
                        urls = StreamUrls.liveFallbacks(ch.url, preferTs = format == "ts"),
                        modifier = Modifier.fillMaxSize(),
                        offlineImage = cfg.offlineImage,
                        backgroundImage = cfg.playerBg,
                        onExhausted = onExhausted,
                        onBuffering = onBuffering,
                        onOffline = onOffline,
                        retuneTick = retuneTick.value,
                        fastRelayOnStall = true,
                    )
                    LiveEngine.RELAY -> RelayLivePlayer(
                        sourceUrl = ch.url,
                        modifier = Modifier.fillMaxSize(),
                        title = ch.name,
                        posterUrl = cfg.offlineImage,
                        onExhausted = onExhausted,
                        onBuffering = onBuffering,
                        onOffline = onOffline,
                        restartKey = retuneTick.value,
                    )
                    // A retune builds a new VLC player for the same channel.
                    LiveEngine.VLC -> key(retuneTick.value) {
                        // VLC gets no onExhausted, so the fallback chain ends here; a non-numeric
                        // channel id is passed as 0.
                        VlcLivePlayer(
                            url = ch.url,
                            modifier = Modifier.fillMaxSize(),
                            fallbackImageUrl = cfg.offlineImage,
                            backgroundUrl = cfg.playerBg,
                            onBuffering = onBuffering,
                            onOffline = onOffline,
                            channelId = ch.id.toIntOrNull() ?: 0,
                            onSession = { session = it },
                        )
                    }
                }
            }
        }

        // In picture-in-picture mode every overlay is hidden and only the video shows.
        if (!PipState.inPip) {
            if (playbackError.value) {
                // Mobile users tap the button in the banner; remote users press OK, which the key
                // handler turns into a retry.
                Text(
                    text = if (isMobile) "Sin señal · toca Reintentar" else "Sin señal · pulsa OK para reintentar",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 24.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
            // The banner appears only when the ViewModel reports it visible and a channel is
            // loaded.
            if (vm.bannerVisible && ch != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xD9000000))
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (ch.icon.isNotBlank()) {
                            AsyncImage(
                                model = ch.icon,
                                contentDescription = null,
                                modifier = Modifier.size(64.dp, 40.dp),
                                contentScale = ContentScale.Fit,
                            )
                            Spacer(Modifier.width(12.dp))
                        }
                        Column(Modifier.weight(1f)) {
                            Text(
                                ch.name,
                                color = brandColor("text", Color.White),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // start and stop are epoch seconds; liveClock turns 0 or less into "",
                            // so an entry without times shows " -   title".
                            val epg = vm.epgInfo
                            if (epg.title.isNotBlank()) {
                                Text(
                                    "${liveClock(epg.start)} - ${liveClock(epg.stop)}  ${epg.title}",
                                    color = brandColor("live", Color(0xFFF6D400)),
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            if (epg.next.isNotBlank()) {
                                Text("A continuación: ${epg.next}", color = Color(0xFFB0B8C4), fontSize = 13.sp, maxLines = 1)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (playbackError.value) {
                                // Retry appears in the banner only while playback is in error.
                                TextButton(onClick = { retuneTick.value += 1 }) { Text("Reintentar", color = Color.White) }
                            }
                            TextButton(onClick = { showChannelList.value = true }) { Text("Canales", color = Color.White) }
                            TextButton(onClick = { showAudioDialog.value = true }) { Text("Audio", color = Color.White) }
                        }
                    }
                }
            }
        }

        // The list is removed from composition when closed, so each opening builds a new list
        // state.
        if (showChannelList.value && !PipState.inPip) {
            val current = vm.current
            // indexOfFirst gives -1 when the current channel is missing or null, and coerceAtLeast
            // turns that into 0, the top of the list.
            val listState = rememberLazyListState(
                initialFirstVisibleItemIndex = vm.channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0),
            )
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(320.dp)
                    .background(Color(0xF20B0F17)),
            ) {
                // Items are keyed by channel id, which LazyColumn requires to be unique.
                items(vm.channels.size, key = { vm.channels[it].id }) { index ->
                    val item = vm.channels[index]
                    val isCur = item.id == current?.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (isCur) Color(0x26F6D400) else Color.Transparent)
                            .clickable {
                                // The ViewModel switches channel first, then the list closes; the
                                // key(ch.id) block then builds a player for the new channel.
                                vm.jumpTo(item)
                                showChannelList.value = false
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(52.dp, 30.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF1A2130)),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (!item.icon.isBlank()) {
                                AsyncImage(
                                    model = item.icon,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(2.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = item.name,
                            color = brandColor(if (isCur) "live" else "text", if (isCur) Color(0xFFF6D400) else Color.White),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }

    if (showAudioDialog.value) {
        // Same reset as the back handler, so every way of closing leaves loading false and no
        // options.
        val closeDialog = {
            showAudioDialog.value = false
            audioOptionsLoading.value = false
            audioOptions.value = emptyList()
        }
        AlertDialog(
            onDismissRequest = closeDialog,
            title = { Text("Audio") },
            text = {
                Column {
                    when {
                        // Loading wins over an empty list, so "no tracks" appears only after a
                        // read has finished.
                        audioOptionsLoading.value -> Text("Cargando pistas…")
                        audioOptions.value.isEmpty() -> Text("No hay pistas de audio disponibles")
                        else -> audioOptions.value.forEach { opt ->
                            Text(
                                text = (if (opt.selected) "● " else "○ ") + opt.label,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The switch is sent under the generation the options were
                                        // read for; with no session nothing is sent, yet the
                                        // dialog still closes.
                                        session?.submit(audioOptionsGeneration.value) { setAudioTrack(opt.id) }
                                        closeDialog()
                                    }
                                    .padding(vertical = 10.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = closeDialog) { Text("Cerrar") } },
        )
    }
}

/** Hora local "HH:mm" de un instante en segundos epoch; vacío si no hay hora. */
private fun liveClock(epochSeconds: Long): String =
    if (epochSeconds <= 0L) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))
