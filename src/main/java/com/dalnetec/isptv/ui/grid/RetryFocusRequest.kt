/*
 * Suspend block that fits where a block taking a CoroutineScope is expected; it moves focus to the
 * retry requester and ignores the scope.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RetryFocusRequest(
    private val retryFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        retryFocus.requestFocus()
    }
}
