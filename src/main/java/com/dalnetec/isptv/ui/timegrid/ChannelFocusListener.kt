package com.dalnetec.isptv.ui.timegrid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.dalnetec.isptv.data.home.LiveChannel

private class ChannelFocusListener(
        private val vm: TimeGridViewModel,
        private val ch: LiveChannel,
        private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    /**
     * Mirrors focus into the shared state, but notifies the view model only on gaining focus.
     */
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
        if (focusState.isFocused) vm.onChannelFocused(ch)
    }
}
