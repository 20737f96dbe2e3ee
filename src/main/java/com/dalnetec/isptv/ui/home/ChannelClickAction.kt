package com.dalnetec.isptv.ui.home

import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes

// ── List item click action ────────────────────────────────────────────────────
private class ChannelClickAction(
    private val isCurrent: Boolean,
    private val navController: NavController,
    private val ch: LiveChannel,
    private val vm: HomeViewModel,
) : () -> Unit {
    /**
     * A click on the already-current channel opens the live player; any other channel only becomes
     * the focused one.
     */
    override fun invoke() {
        if (isCurrent) navController.navigate(Routes.player("live", ch.id, vm.selectedCatId))
        else vm.onChannelFocused(ch)
    }
}
