/*
 * Suspends while the requester asks its scrolling parents to show the focused category item.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls a focused category item into view. */
internal suspend fun bringCategoryItemIntoView(bringer: BringIntoViewRequester) {
    bringer.bringIntoView()
}
