/*
 * Renders the live preview: it holds back until the session's player type has been read once, then
 * maps a nonblank URL to its first live fallback and plays it, unmuted, in VlcLivePlayer.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.xtream.StreamUrls
import com.dalnetec.isptv.player.VlcLivePlayer

import kotlinx.coroutines.flow.first

// ═══════════════════════════════════════════════════════════════════════
// Mini-reproductor
//
// No reproduce nada hasta haber leído el tipo de reproductor de la sesión.
// ═══════════════════════════════════════════════════════════════════════
@Composable
fun MiniPlayer(
    url: String,
    playerBg: String,
    modifier: Modifier = Modifier,
    fallbackImageUrl: String = "",
) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The read runs once while this call stays in composition and keeps only the first emitted
    // value; it starts as "pending".
    val playerType by produceState(initialValue = "pending") {
        value = app.sessionStore.playerType.first()
    }
    // Returning here composes nothing until the stored value arrives.
    if (playerType == "pending") return
    // Solo la primera URL candidata.
    val liveUrl =
        if (url.isBlank()) ""
        else StreamUrls.liveFallbacks(url, preferTs = true).firstOrNull().orEmpty()
    VlcLivePlayer(
        url = liveUrl,
        modifier = modifier,
        fallbackImageUrl = fallbackImageUrl,
        backgroundUrl = playerBg,
        muted = false,
    )
}
