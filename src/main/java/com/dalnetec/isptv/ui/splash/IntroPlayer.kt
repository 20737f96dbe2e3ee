/*
 * Plays an intro video full-screen on black and calls onDone when the player goes offline, Back is
 * pressed, or Skip is clicked. The Skip button gets focus on first composition, so a remote can
 * skip at once. onDone can fire more than once, for example after Back and then again when the
 * player goes offline.
 */
package com.dalnetec.isptv.ui.splash

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalnetec.isptv.player.VlcLivePlayer
import com.dalnetec.isptv.ui.theme.brandColor

@Composable
fun IntroPlayer(url: String, onDone: () -> Unit) {
    val context: Context = LocalContext.current
    // Kept across recompositions so the effect below and the Skip button share one requester.
    val fallbackFocus = remember { FocusRequester() }
    BackHandler { onDone() }

    // Runs once, after composition has attached the requester to the Button; without it a D-pad
    // has nothing focused to press.
    LaunchedEffect(Unit) { fallbackFocus.requestFocus() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // VlcLivePlayer reports the end of the video, like an error, as offline.
        VlcLivePlayer(
            url = url,
            modifier = Modifier.fillMaxSize(),
            onOffline = { offline -> if (offline) onDone() },
        )
        // Declared after the player, so the Box draws it above the video.
        Button(
            onClick = { onDone() },
            modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp).focusRequester(fallbackFocus),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xCC000000),
                contentColor = brandColor("text", Color.White),
            ),
        ) {
            Text("Skip")
        }
    }
}
