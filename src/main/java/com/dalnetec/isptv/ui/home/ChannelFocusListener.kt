/*
 * Wraps one channel row's context in a function object that the row can hand over as its
 * focus-change callback.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Focus callback for each channel row.
 */
internal class ChannelFocusListener(
    private val model: HomeViewModel,
    private val channel: LiveChannel,
    private val scope: CoroutineScope,
    private val stateHolder: MutableState<Any?>,
    private val requester: BringIntoViewRequester,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Every focus change, gained or lost, goes to onChannelFocus with the same captured model,
        // channel, scope, holder and requester.
        onChannelFocus(model, channel, scope, stateHolder, requester, focusState)
    }
}
