package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dalnetec.isptv.player.VlcPlayerSession

class PlaybackCloser(
    private val session: VlcPlayerSession,
    private val completedState: MutableState<Boolean>,
    private val snapshot: VodPlaybackSnapshot,
) : DisposableEffectResult {
    override fun dispose() {
        // Read once at dispose time; later changes to completedState do not reach the close
        // callback.
        val completed = completedState.value
        session.close(PlaybackDisposeCallback(snapshot, completed))
    }
}
