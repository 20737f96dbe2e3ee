package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** TV remote mapping. Returns true when the key press was handled. */
internal class LivePlayerKeyHandler(
    private val vm: LivePlayerViewModel,
    private val playbackError: MutableState<Boolean>,
    private val retuneTick: MutableState<Int>,
    private val showAudioDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down is handled, so one press acts once and not again on key-up.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionUp -> { vm.zap(-1); true }
            Key.DirectionDown -> { vm.zap(+1); true }
            // While a playback error shows, select bumps retuneTick instead of toggling the
            // banner.
            Key.DirectionCenter, Key.Enter ->
                if (playbackError.value) { retuneTick.value += 1; true } else { vm.toggleBanner(); true }
            Key.Menu -> { showAudioDialog.value = true; true }
            else -> false
        }
    }
}
