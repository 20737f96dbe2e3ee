/*
 * Must run in a coroutine, because bringing the row into view suspends while a scrolling parent
 * moves it.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scroll the focused channel row into view. */
internal suspend fun bringChannelRowIntoView(bringer: BringIntoViewRequester) {
    bringer.bringIntoView()
}
