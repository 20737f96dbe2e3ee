/*
 * Plays a live source by starting a VlcRelay for the source URL, waiting for it to become ready,
 * and then handing the relay's local URL to ExoLivePlayer. The relayReady state is the only link
 * between the startup effect and the UI: while it is false, a dark box with the optional poster is
 * shown. If the relay fails to start, or ExoLivePlayer gives up on it, the stored route is cleared
 * with LivePlaybackRoutes.forget before onExhausted runs. The first rendered frame records success
 * through relaySucceeded.
 */
package com.dalnetec.isptv.player

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage

/**
 * Reproductor en vivo a través de un relay VLC.
 *
 * VLC abre la URL de origen y la republica en una URL local, que luego
 * reproduce ExoPlayer. Si el relay no queda listo a tiempo se muestra el
 * póster, se marca el canal como offline y se llama a `onExhausted`.
 */
@Composable
fun RelayLivePlayer(
    sourceUrl: String,
    modifier: Modifier = Modifier,
    title: String = "",
    posterUrl: String = "",
    onExhausted: (() -> Unit)? = null,
    onBuffering: (Boolean) -> Unit = {},
    onOffline: (Boolean) -> Unit = {},
    restartKey: Int = 0,
) {
    val context = LocalContext.current
    // Keyed on sourceUrl, so a new URL creates a new relay and a fresh false flag. A change to
    // restartKey alone reuses the same relay and only restarts it.
    val relay = remember(sourceUrl) { VlcRelay(context) }
    val relayReady = remember(sourceUrl) { mutableStateOf(false) }

    // Runs again when either key changes. The flag is reset first so the Exo player leaves
    // composition before the relay restarts, and the callbacks report buffering rather than
    // offline.
    LaunchedEffect(sourceUrl, restartKey) {
        relayReady.value = false
        onOffline(false)
        onBuffering(true)
        // A blank URL leaves buffering reported as true and the poster showing, without starting
        // the relay.
        if (sourceUrl.isBlank()) return@LaunchedEffect
        Log.i("ISPTV-PLAYER", "Relay VLC arrancando -> $sourceUrl")
        relay.start(sourceUrl)
        val ok = relay.awaitReady()
        Log.i("ISPTV-PLAYER", "Relay VLC ${if (ok) "listo" else "no arranco a tiempo"}")
        relayReady.value = ok
        if (!ok) {
            onOffline(true)
            LivePlaybackRoutes.forget(context, sourceUrl)
            onExhausted?.invoke()
        }
    }

    // Keyed on the relay object, so it stops the old relay when sourceUrl swaps in a new one, and
    // also when this composable leaves composition.
    DisposableEffect(relay) {
        onDispose { relay.stop() }
    }

    when (relayReady.value) {
        // A failure after the relay is ready also clears the route. The render timeout here is 25
        // seconds.
        true -> ExoLivePlayer(
            listOf(relay.localUrl),
            modifier = modifier,
            offlineImage = posterUrl,
            onExhausted = {
                LivePlaybackRoutes.forget(context, sourceUrl)
                onExhausted?.invoke()
            },
            onBuffering = onBuffering,
            onOffline = onOffline,
            retuneTick = restartKey,
            renderTimeoutMs = 25_000L,
            firstFrameCallback = {
                LivePlaybackRoutes.relaySucceeded(context, sourceUrl)
            },
        )

        false -> Box(
            modifier = modifier.background(Color(0xFF05070A)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (posterUrl.isNotBlank()) {
                AsyncImage(
                    model = posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
