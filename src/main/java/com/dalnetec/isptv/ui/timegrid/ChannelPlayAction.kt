package com.dalnetec.isptv.ui.timegrid

import androidx.navigation.NavController

import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.navigation.Routes

private class ChannelPlayAction(
        private val navController: NavController,
        private val ch: LiveChannel,
        private val vm: TimeGridViewModel,
) : () -> Unit {
    override fun invoke() {
        // selectedCatId is read at click time, so the route carries the category current then.
        navController.navigate(Routes.player("live", ch.id, vm.selectedCatId))
    }
}
