/*
 * Focus callback that copies each focus event's isFocused flag into a shared Boolean state for
 * composables reading it.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class EpisodeFocusListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
