/*
 * Draws one channel row for each lazy-list index and wires the row's focus and click navigation.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes

internal class IndexedItemContent(
    private val items: List<Any?>,
    private val firstChannelFocus: FocusRequester,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a LiveChannel, or the cast throws ClassCastException.
        val channel = items[index] as LiveChannel
        // Only index 0 gets the shared focus requester. A click opens the live player for this
        // channel, and the category id is read at click time.
        ChannelRow(
            channel = channel,
            vm = vm,
            colors = colors,
            onClick = { navController.navigate(Routes.player("live", channel.id, vm.selectedCatId)) },
            focusRequester = if (index == 0) firstChannelFocus else null,
        )
    }
}
