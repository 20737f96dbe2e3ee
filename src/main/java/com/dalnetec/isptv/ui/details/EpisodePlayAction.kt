package com.dalnetec.isptv.ui.details

import androidx.navigation.NavController
import com.dalnetec.isptv.ui.navigation.Routes

/**
 * Click handler that opens the player for this episode, passing the series id along.
 */
private class EpisodePlayAction(
    private val navController: NavController,
    private val ep: EpisodeUi,
    private val seriesId: String,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.player("episode", ep.id, ext = ep.ext, series = seriesId))
    }
}
