/*
 * Puts the channel list's first item at the top again, with no offset.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyListState

/** Jumps the channel list back to its first item. */
internal suspend fun scrollChannelsToStart(state: LazyListState) {
    state.scrollToItem(0, 0)
}
