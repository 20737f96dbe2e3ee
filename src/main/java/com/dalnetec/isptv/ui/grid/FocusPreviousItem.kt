/*
 * Callable that moves focus to the grid item just before a given index.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.ui.focus.FocusRequester

internal class FocusPreviousItem(
    private val itemFrs: List<FocusRequester>,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        // At index 0, or with an index past the list, getOrNull yields null, so nothing happens.
        itemFrs.getOrNull(idx - 1)?.requestFocus()
    }
}
